/*
 * Covers the statistics tag list. Disabling asks first only for a tag that has juniors, and then
 * saves that tag. Exporting fills each row's parent number. One toolbar item opens the tag tree
 * view. The lookup tree shows the eligible tags together with their ancestors, or nothing at all
 * when no tag matches.
 */
package kd.swc.hsbs.formplugin.web.basedata.statisticstag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class StatisticsTagListTest {
    /**
     * Tag 2 is a child of tag 1. Tag 3 is a level-1 leaf with enableaddjunior 0.
     */
    private static List<String> run(String open, String steps) {
        return Launcher.run("""
                { "store": { "hsbs_statisticstag": [
                    {"id": 1, "number": "01", "longnumber": "01", "isleaf": false, "enable": "1", "areatype": "1", "enableaddjunior": "1", "createorg": 100, "taglevel": 1},
                    {"id": 2, "number": "0101", "longnumber": "01.0101", "parent": 1, "isleaf": true, "enable": "1", "areatype": "1", "enableaddjunior": "1", "createorg": 100, "taglevel": 2},
                    {"id": 3, "number": "02", "longnumber": "02", "isleaf": true, "enable": "1", "areatype": "1", "enableaddjunior": "0", "createorg": 100, "taglevel": 1} ],
                  "hsbs_statistictaglevel": [ {"id": 1, "level": 1}, {"id": 2, "level": 2} ], "bos_org": [ {"id": 100} ] },
                  "open": %s, "steps": %s }""".formatted(open, steps));
    }

    @Test
    void disablingATagWithJuniorsAsksFirstButLeavesGoStraightThrough() {
        // The first disable covers tags 1 and 3 and is confirmed with Yes. The second covers tag 3
        // alone.
        List<String> out = run("{ \"form\": \"hsbs_statisticstag\", \"list\": true }", """
                [ { "select": "list", "rows": [0, 2] }, { "item": "tbldisable", "op": "disable" }, { "answer": "Yes" },
                  { "select": "list", "rows": [2] }, { "item": "tbldisable", "op": "disable" } ]""");
        // Only tag 01 is named, because tag 3 has no juniors.
        int confirm = out.indexOf("confirm disable 薪酬项目统计类别“01”存在下级统计类别，禁用后将同时禁用其基础资料及所有下级基础资料，确认继续？");
        // The toolbar click is cancelled straight after the confirm, and the save of tag 1 follows
        // once Yes is given.
        assertEquals("item tbldisable cancelled", out.get(confirm + 1), out.toString());
        assertTrue(out.get(confirm + 2).startsWith("saved hsbs_statisticstag 1 "), out.toString());
        // The leaf-only disable asks nothing, yet both disable operations succeed.
        assertEquals(1, out.stream().filter(l -> l.startsWith("confirm ")).count(), out.toString());
        assertEquals(2, out.stream().filter(l -> l.equals("op disable ok")).count(), out.toString());
    }

    @Test
    void viewByCategoryOpensTheItemTreeAndExportFillsTheParentNumber() {
        List<String> out = run("{ \"form\": \"hsbs_statisticstag\", \"list\": true }", "[ { \"op\": \"exportlist\" }, { \"item\": \"viewbystatistictag\" } ]");
        // Tag 0101's parent number 01 comes from its parent tag 1, and the root tags get null. The
        // names are empty because the store has none.
        assertEquals(List.of("export row 0 number=01 name= parenttagnumber=null", "export row 1 number=0101 name= parenttagnumber=01",
                "export row 2 number=02 name= parenttagnumber=null"), out.stream().filter(l -> l.startsWith("export ")).toList());
        // Viewing by category opens the tag tree list on its own page.
        assertTrue(out.contains("open hsbs_statistictagtree list page=page1statistictagtree"), out.toString());
    }

    @Test
    void pickerTreeShowsEligibleTagsWithTheirAncestorsOrNothing() {
        // The parameters ask for level 2 under org 100. Tag 2 qualifies and brings its ancestor
        // tag 1 along.
        List<String> picker = run("{ \"form\": \"hsbs_statisticstag\", \"list\": true, \"lookup\": true,"
                + " \"params\": { \"isFromStatisticsTag\": \"1\", \"level\": 2, \"createOrgIdList\": [100] } }", "[]");
        assertEquals(List.of("tree node 1 parent=null number=01", "tree node 2 parent=1 number=0101"),
                picker.stream().filter(l -> l.startsWith("tree ")).toList());
        // No tag is at level 5, so no tree lines appear at all.
        List<String> none = run("{ \"form\": \"hsbs_statisticstag\", \"list\": true, \"lookup\": true,"
                + " \"params\": { \"isFromStatisticsTag\": \"1\", \"level\": 5 } }", "[]");
        assertTrue(none.stream().noneMatch(l -> l.startsWith("tree ")), none.toString());
    }
}
