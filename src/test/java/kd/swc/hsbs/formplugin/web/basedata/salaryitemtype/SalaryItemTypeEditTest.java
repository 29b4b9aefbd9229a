/*
 * Opens one salary item type record whose area type is "1" and whose country is 7. The script sets
 * area type to "2", saves, sets the country, then saves again. The test checks how the country
 * field's visibility, value and required flag follow the area type, and that save enforces the
 * country.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryitemtype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalaryItemTypeEditTest {
    @Test
    void countryOnlyForLocalAreaAndRequiredOnSave() {
        List<String> out = Launcher.run("""
                { "store": { "hsbs_salaryitemtype": [ { "id": 201, "number": "T01", "areatype": "1", "country": 7 } ],
                             "bd_country": [ { "id": 7, "number": "CN" } ] },
                  "open": { "form": "hsbs_salaryitemtype", "pk": 201 },
                  "steps": [ { "set": "areatype", "value": "2" }, { "op": "save" }, { "set": "country", "value": 7 },
                             { "op": "save" } ] }""");
        assertEquals(List.of("visible country=false", "value country=null", "mustinput country=false"), out.subList(1, 4));
        // The test finds the area type change by its value line and reads the three lines right
        // after it, so extra output earlier in the run does not shift the check.
        int local = out.indexOf("value areatype=2");
        assertEquals(List.of("visible country=true", "mustinput country=true", "op save failed: country must be filled in"),
                out.subList(local + 1, local + 4));
        // The second save only runs after country is set to 7, so "op save ok" shows that the
        // required check passes once the field is filled.
        assertTrue(out.contains("op save ok"), out.toString());
    }
}
