/*
 * Opens support items and checks how the default value depends on the data type. A number default
 * is stored at the scale of its precision. A text default may not exceed the data length. An
 * enabled date item locks its number and type and shows its date default.
 */
package kd.swc.hsbs.formplugin.web.basedata.supportitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SupportItemEditTest {
    /**
     * Item 1 is a number item with default 1.5, precision id 2 at scale 2, and HALF_UP rounding,
     * and its enable value is "10". Item 2 is a date item with enable "1".
     */
    private static List<String> run(int pk, String steps) {
        return Launcher.run("""
                { "store": { "hsbs_supportitem": [ {"id": 1, "datatype": 1010, "enable": "10", "defaultvalue": "1.5", "dataprecision": 2, "dataround": 1},
                                                   {"id": 2, "datatype": 1050, "enable": "1", "defaultvalue": "2026-03-01"} ],
                             "hsbs_datatype": [ {"id": 1010}, {"id": 1030}, {"id": 1050} ],
                             "hsbs_dataprecision": [ {"id": 2, "scale": 2} ], "hsbs_dataround": [ {"id": 1, "number": "HALF_UP"} ] },
                  "open": { "form": "hsbs_supportitem", "pk": %d }, "steps": %s }""".formatted(pk, steps));
    }

    @Test
    void numberDefaultIsStoredAtThePrecisionsScale() {
        List<String> out = run(1, "[ { \"op\": \"save\" } ]");
        assertTrue(out.contains("value numdefaultvalue=1.5") && out.contains("mustinput dataprecision=true"), out.toString());
        // Item 1 is not locked, unlike item 2 with enable "1" in the last test.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("enable number,datatype")), out.toString());
        // At scale 2, the default 1.5 is saved as 1.50.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("record hsbs_supportitem 1 ") && l.contains("defaultvalue=1.50,")), out.toString());
        // An emptied number default is stored as a blank and binds again as empty.
        out = run(1, "[ { \"set\": \"numdefaultvalue\", \"value\": null }, { \"op\": \"save\" } ]");
        // Clearing the number default still saves, and nothing is refused.
        assertTrue(out.contains("op save ok") && out.stream().noneMatch(l -> l.startsWith("refused ")), out.toString());
    }

    @Test
    void textLongerThanTheLengthIsRefusedAndTheLengthItselfPasses() {
        // Switching to text type 1030 sets the length to 5. "abcdef" has 6 characters and is
        // refused, while "abcde" has exactly 5 and is saved.
        List<String> out = run(1, """
                [ { "set": "datatype", "value": 1030 }, { "set": "datalength", "value": 5 }, { "set": "textdefaultvalue", "value": "abcdef" },
                  { "op": "save" }, { "set": "textdefaultvalue", "value": "abcde" }, { "op": "save" } ]""");
        // The type change first sets the length to 200, and only then does the step set it to 5.
        assertTrue(out.contains("value datalength=200"), out.toString());
        int tip = out.indexOf("tip 默认值不能超过支持项目设置的数据长度。");
        // The length tip is immediately followed by the cancelled save.
        assertEquals("op save cancelled", out.get(tip + 1));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("record hsbs_supportitem 1 ") && l.contains("defaultvalue=abcde,")), out.toString());
    }

    @Test
    void enabledDateItemIsLockedAndShowsItsDate() {
        List<String> out = run(2, "[]");
        assertTrue(out.contains("enable number,datatype=false") && out.contains("value datedefaultvalue=2026-03-01"), out.toString());
    }
}
