/*
 * Checks the function-group form and the two lists. A preset group opens read-only and keeps its
 * close button, while a user-made group hides close and accepts edits. The group list filters out
 * 2030_S, and the function list shows only F01. STORE is a JSON fragment without outer braces;
 * each test wraps it in braces and appends open and steps.
 */
package kd.swc.hsbs.formplugin.web.formula.function;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class FuncTypeEditTest {
    /**
     * Groups 1 and 2 are preset and group 3 is user-made. Function numbers 3090_S, 3100_S and F01
     * feed the function-list test.
     */
    private static final String STORE = """
            "store": { "hsbs_functype": [ {"id": 1, "number": "2010_S", "issyspreset": true}, {"id": 2, "number": "2030_S", "issyspreset": true},
                       {"id": 3, "number": "U01"} ],
                       "hsbs_funcdefine": [ {"id": 1, "number": "3090_S"}, {"id": 2, "number": "3100_S"}, {"id": 3, "number": "F01"} ] }""";

    @Test
    void presetGroupOpensReadOnlyWithCloseAndOwnGroupHidesClose() {
        List<String> preset = Launcher.run("{" + STORE + ", \"open\": { \"form\": \"hsbs_functype\", \"pk\": 1 },"
                + " \"steps\": [ { \"set\": \"name\", \"value\": \"x\" } ] }");
        // For the preset group the close button is not hidden, and the name edit is refused.
        assertFalse(preset.contains("visible btnclose=false"), preset.toString());
        assertTrue(preset.stream().anyMatch(l -> l.startsWith("refused ")), preset.toString());
        List<String> own = Launcher.run("{" + STORE + ", \"open\": { \"form\": \"hsbs_functype\", \"pk\": 3 },"
                + " \"steps\": [ { \"set\": \"name\", \"value\": \"x\" } ] }");
        // The user group hides close, and the name takes the new value x.
        assertTrue(own.contains("visible btnclose=false") && own.contains("value name=x"), own.toString());
    }

    @Test
    void listsHidePresetGroupAndPresetFunctions() {
        List<String> types = Launcher.run("{" + STORE + ", \"open\": { \"form\": \"hsbs_functype\", \"list\": true } }");
        // Only 2030_S is excluded by the list filter, although 2010_S is also preset.
        assertTrue(types.contains("filter number not in [2030_S]"), types.toString());
        // split(" ")[2] takes the third token of a row line, so "row 0 number=2010_S …" gives
        // number=2010_S. The rows must be exactly 2010_S then U01.
        assertTrue(types.stream().filter(l -> l.startsWith("row ")).map(l -> l.split(" ")[2]).toList().equals(List.of("number=2010_S", "number=U01")), types.toString());
        List<String> funcs = Launcher.run("{" + STORE + ", \"open\": { \"form\": \"hsbs_funcdefine\", \"list\": true } }");
        // The function list keeps only F01; rows numbered 3090_S and 3100_S do not appear.
        assertTrue(funcs.stream().filter(l -> l.startsWith("row ")).map(l -> l.split(" ")[2]).toList().equals(List.of("number=F01")), funcs.toString());
    }
}
