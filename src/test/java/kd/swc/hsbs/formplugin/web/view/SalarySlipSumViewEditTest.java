/*
 * Exercises the summary-view edit form in ADDNEW against the store of SalarySlipViewEditTest. It
 * checks how groups are built from item types, how items move between groups, and what ungrouping
 * and saving require. Steps run in order and the assertions read the output lines they produce.
 */
package kd.swc.hsbs.formplugin.web.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalarySlipSumViewEditTest {
    private static List<String> run(String steps) {
        return Launcher.run("{" + SalarySlipViewEditTest.STORE + ", \"open\": {\"form\": \"hsbs_salaryslipsumview\","
                + " \"status\": \"ADDNEW\"}, \"steps\": [" + steps + "]}");
    }

    @Test
    void groupsTakeOnlyAmountItemsAndItemsMoveBetweenGroups() {
        // The first addsalaryitemtype runs before any country is set and is cancelled; after
        // country 7 the picked types 2001 and 2002 become groups, row 1 of the first group is
        // moved, and row 0 of the move dialog picks the target.
        List<String> out = run("{\"set\": \"isgroup\", \"value\": true}, {\"item\": \"addsalaryitemtype\"},"
                + " {\"set\": \"country\", \"value\": 7}, {\"item\": \"addsalaryitemtype\"}, {\"pick\": [2001, 2002]},"
                + " {\"select\": \"subentryentity\", \"rows\": [1]}, {\"item\": \"movegroup\"},"
                + " {\"select\": \"entryentity\", \"rows\": [0]}, {\"op\": \"close_confirm\"}");
        assertTrue(out.contains("tip 请先选择国家/地区。") && out.contains("item addsalaryitemtype cancelled"), out.toString());
        String rows = out.stream().filter(l -> l.startsWith("rows entryentity")).findFirst().orElse("");
        // Group 0 takes only the amount items of type 2001: 3001 and 3004 have datatype 1020,
        // while 3002 has 1050 and is left out.
        assertTrue(rows.contains("salaryitem=3001") && rows.contains("salaryitem=3004") && !rows.contains("salaryitem=3002"), rows);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbs_movegroup") && l.contains("\"salaryclassref\":\"0\"")),
                out.toString());
        assertTrue(out.contains("value entryentity[1].subentryentity[1].salaryitem=3004(SI004)"), out.toString());
        // Worked count: group 0 held 3001 and 3004 and group 1 held 3003, so moving 3004 leaves 1
        // and 2.
        assertTrue(out.contains("value entryentity[1].itemcount=2") && out.contains("value entryentity[0].itemcount=1"), out.toString());
    }

    @Test
    void ungroupingAsksThenKeepsOnlyTheDefaultGroupAndSaveNeedsAnItem() {
        List<String> out = run("{\"set\": \"isgroup\", \"value\": true}, {\"set\": \"country\", \"value\": 7},"
                + " {\"item\": \"addsalaryitemtype\"}, {\"pick\": [2002]}, {\"set\": \"isgroup\", \"value\": false},"
                + " {\"answer\": \"Cancel\"}, {\"set\": \"isgroup\", \"value\": false}, {\"answer\": \"Yes\"}, {\"op\": \"save\"}");
        int cancel = out.indexOf("confirm isgroup 切换后将清空已配置的汇总项目设置，确定继续？");
        // The line after the confirm shows isgroup set back to true, so Cancel keeps the groups;
        // the later Yes leaves just the default group with no items, which the save then rejects.
        assertEquals("value isgroup=true", out.get(cancel + 1));
        assertTrue(out.contains("rows entryentity [{id=0, seq=1, salaryitemtype=null, groupdisplayname=默认分组, itemcount=0,"
                + " subentryentity=[]}]"), out.toString());
        assertTrue(out.contains("visible salaryitemgroupflex,iconflex,movegroup=false"), out.toString());
        assertTrue(out.contains("error 请至少添加一个薪酬项目。") && out.contains("op save cancelled"), out.toString());
    }

    @Test
    void aNewViewOpensGroupedAndAsksForAGroupFirst() {
        List<String> out = run("{\"set\": \"country\", \"value\": 7}, {\"item\": \"addsalaryitem\"}");
        // The two lines right after the country is set are the tip asking for a group and the
        // cancelled item, so a new view starts grouped but with no group.
        assertEquals(List.of("tip 请添加薪酬项目分组。", "item addsalaryitem cancelled"),
                out.subList(out.indexOf("value country=7(CN)") + 1, out.indexOf("value country=7(CN)") + 3));
    }
}
