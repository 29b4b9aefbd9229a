/*
 * Runs the enum-config edit form against a two-record store. Record 1 has two enum rows and record
 * 2 is system preset. One test checks the duplicate checks on value and name and the cache written
 * after save; the other checks that a preset record opens locked.
 */
package kd.swc.hsbs.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class EnumConfigEditTest {
    /**
     * pk picks record 1 or 2 through %d, and steps is spliced in as raw JSON text through %s, so
     * it must be a valid JSON array.
     */
    private static List<String> run(int pk, String steps) {
        return Launcher.run("""
                { "store": { "hsbs_enumconfig": [ {"id": 1, "entryentity": [ {"enumvalue": "1", "enumname": "Male"}, {"enumvalue": "2", "enumname": "Female"} ]},
                                                  {"id": 2, "issyspreset": true} ] },
                  "open": { "form": "hsbs_enumconfig", "pk": %d }, "steps": %s }""".formatted(pk, steps));
    }

    @Test
    void duplicateValuesAndNamesAreReportedAndSavingCachesTheSavedValues() {
        List<String> out = run(1, """
                [ { "set": "enumvalue", "row": 1, "value": "1" }, { "set": "enumname", "row": 1, "value": "Male" },
                  { "set": "enumvalue", "row": 1, "value": "3" }, { "op": "save" } ]""");
        // The first output line is skipped. Setting row 1's value to 1 and its name to Male each
        // repeat row 0 and draw an error, and the value is still set; changing the value to 3
        // draws no error.
        assertEquals(List.of("value entryentity[1].enumvalue=1", "error 值[1]重复，请检查!", "value entryentity[1].enumname=Male",
                "error 值[Male]重复，请检查!", "value entryentity[1].enumvalue=3"), out.subList(1, 6));
        // The cache is written only after a successful save, keyed by value: {1=Male, 3=Male}. The
        // repeated name Male does not block the save.
        assertTrue(out.indexOf("cached enumconfig 1 {1=Male, 3=Male}") > out.indexOf("op save ok"), out.toString());
    }

    @Test
    void presetEnumOpensReadOnly() {
        List<String> out = run(2, "[ { \"set\": \"name\", \"value\": \"x\" } ]");
        // On the preset record, the number, name, entry and row buttons are disabled and the save
        // button is hidden, in that order right after the first line.
        assertEquals(List.of("enable number,name,entryentity,del,add=false", "visible bar_save=false"), out.subList(1, 3));
        // The set step on the locked form is then refused.
        assertTrue(out.get(3).startsWith("refused "), out.toString());
    }
}
