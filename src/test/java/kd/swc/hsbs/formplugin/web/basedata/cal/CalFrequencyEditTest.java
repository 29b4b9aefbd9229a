/*
 * Checks the hsbs_calfrequency form against an inline store holding one frequency with area type 2
 * and country 7. Opening the stored record in EDIT locks its key fields and shows the country as
 * required, and setting area type 1 clears the country and hides it. A new record starts with the
 * country required, and setting the same area type again keeps the chosen country.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CalFrequencyEditTest {
    private static final String STORE = "\"store\": {\"hsbs_calfrequency\": [{\"id\": 1, \"number\": \"F01\", \"type\": \"MONTH\","
            + " \"areatype\": \"2\", \"country\": 7}], \"bd_country\": [{\"id\": 7, \"number\": \"CN\"}]}";

    @Test
    void savedRecordLocksKeyFieldsAndGeneralAreaClearsCountry() {
        List<String> out = Launcher.run("{" + STORE + ", \"open\": {\"form\": \"hsbs_calfrequency\", \"status\": \"EDIT\", \"pk\": 1},"
                + " \"steps\": [{\"set\": \"areatype\", \"value\": \"1\"}]}");
        int locked = out.indexOf("enable name,type,coefficient,areatype,country=false");
        assertTrue(locked > 0, out.toString());
        // After the lock, the country is shown and required; area type 1 then sets the country to
        // null, hides it and drops the requirement.
        assertEquals(List.of("visible country=true", "mustinput country=true", "value areatype=1", "value country=null",
                "visible country=false", "mustinput country=false"), out.subList(locked + 1, locked + 7));
        assertTrue(out.contains("form country=null"), out.toString());
    }

    @Test
    void newRecordRequiresCountryAndSameAreaTypeKeepsIt() {
        List<String> out = Launcher.run("{" + STORE + ", \"open\": {\"form\": \"hsbs_calfrequency\", \"status\": \"ADDNEW\"},"
                + " \"steps\": [{\"set\": \"areatype\", \"value\": \"2\"}, {\"set\": \"country\", \"value\": 7},"
                + " {\"set\": \"areatype\", \"value\": \"2\"}]}");
        assertEquals("mustinput country=true", out.get(1));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("enable ")), out.toString());
        assertTrue(out.contains("form country=7(CN)"), out.toString());
    }
}
