/*
 * Checks that the standard item picker limits how many items can be chosen, based on the grade and
 * rank counts passed in. An oversized selection is refused with a tip, and a smaller one returns
 * its ids and closes the picker.
 */
package kd.swc.hsbs.formplugin.web.basedata.standarditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class StandardItemF7ListPluginTest {
    @Test
    void selectionAboveOneHundredThousandCombinationsIsRefusedAndASmallerOneReturns() {
        // Each item stands for 500 grades times 100 ranks, which is 50,000 combinations. Three
        // items make 150,000 and are refused, while two make 100,000 and pass. The tip therefore
        // allows at most 100,000 / 50,000 = 2 items.
        List<String> out = Launcher.run("""
                { "store": { "hsbs_standarditem": [ {"id": 1, "number": "ST1"}, {"id": 2, "number": "ST2"}, {"id": 3, "number": "ST3"} ] },
                  "open": { "form": "hsbs_standarditem", "list": true, "lookup": true,
                            "params": { "salarystditem": "true", "salarygradecount": "500", "salaryrankcount": "100" } },
                  "steps": [ { "select": "list", "rows": [0, 1, 2] }, { "click": "btnok" }, { "select": "list", "rows": [0, 1] }, { "click": "btnok" } ] }""");
        assertEquals(List.of("tip 当前数据量过大，为保证使用体验，定调薪项目最多可选择2个。", "click btnok cancelled", "return [1, 2]"), out.subList(4, 7));
        assertTrue(out.contains("close hsbs_standarditem"), out.toString());
    }
}
