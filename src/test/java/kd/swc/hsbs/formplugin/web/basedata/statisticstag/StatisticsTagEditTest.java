/*
 * Exercises the statistics tag form's parent picker and its level rules. The picker offers tags
 * one level above the chosen level, from the chosen org or its superior, with the same area type,
 * and only tags that allow juniors. Changing the level asks before clearing the parent. A
 * country-area tag without a country refuses the picker, and a tag that has juniors keeps its
 * level locked.
 */
package kd.swc.hsbs.formplugin.web.basedata.statisticstag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class StatisticsTagEditTest {
    /**
     * Tag 1 is the parent of leaf tag 2. Tag 3 is a level-2 tag owned by org 200, which is outside
     * org 100's superior chain.
     */
    private static List<String> run(String open, String steps) {
        return Launcher.run("""
                { "store": { "hsbs_statisticstag": [
                    {"id": 1, "number": "01", "longnumber": "01", "isleaf": false, "enable": "1", "areatype": "1", "enableaddjunior": "1", "createorg": 100, "taglevel": 1},
                    {"id": 2, "number": "0101", "longnumber": "01.0101", "parent": 1, "isleaf": true, "enable": "1", "areatype": "1", "enableaddjunior": "1", "createorg": 100, "taglevel": 2},
                    {"id": 3, "number": "02", "longnumber": "02", "isleaf": true, "enable": "1", "areatype": "1", "enableaddjunior": "1", "createorg": 200, "taglevel": 2} ],
                  "hsbs_statistictaglevel": [ {"id": 1, "level": 1}, {"id": 2, "level": 2}, {"id": 3, "level": 3} ],
                  "bos_org": [ {"id": 100}, {"id": 1}, {"id": 200} ], "bos_org_structure": [ {"view": "29", "org": 100, "parent": 1} ] },
                  "open": %s, "steps": %s }""".formatted(open, steps));
    }

    @Test
    void parentPickerOffersTagsOneLevelUpOfTheOrgAndLevelChangeAsksAndCancelRestores() {
        // The steps choose level 3, open the parent picker, change the level to 1 and cancel, then
        // change it to 1 again and confirm.
        List<String> out = run("{ \"form\": \"hsbs_statisticstag\" }", """
                [ { "set": "createorg", "value": 100 }, { "set": "taglevel", "value": 3 }, { "f7": "parent" }, { "pick": [2] },
                  { "set": "taglevel", "value": 1 }, { "answer": "Cancel" }, { "set": "taglevel", "value": 1 }, { "answer": "Yes" } ]""");
        // Level 3 leads to the filter level = 2, and org 100 plus its superior 1 gives [1, 100].
        assertTrue(out.containsAll(List.of("filter taglevel.level = 2", "filter createorg in [1, 100]", "filter areatype = 1",
                "filter enableaddjunior = 1")), out.toString());
        // Only tag 2 qualifies, because tag 3 is excluded by its org.
        assertEquals(1, out.stream().filter(l -> l.startsWith("row ")).count(), out.toString());
        int cancel = out.indexOf("confirm taglevel 切换后将清除“上级类别”，确定继续？");
        // Cancel puts level 3 back, and that is the first line after the first confirm.
        assertEquals("value taglevel=3()", out.get(cancel + 1));
        int yes = out.lastIndexOf("confirm taglevel 切换后将清除“上级类别”，确定继续？");
        // Yes clears the parent and disables it, then clears it again and drops the mandatory
        // flag, in exactly this order.
        assertEquals(List.of("value parent=null", "enable parent=false", "value parent=null", "mustinput parent=false"), out.subList(yes + 1, yes + 5));
    }

    @Test
    void countryAreaWithoutCountryRefusesThePickerAndTagsWithJuniorsKeepTheirLevel() {
        // Area type 2 needs a country before the parent picker will open.
        List<String> out = run("{ \"form\": \"hsbs_statisticstag\" }", "[ { \"set\": \"areatype\", \"value\": \"2\" }, { \"f7\": \"parent\" } ]");
        // The error and the cancelled picker must be followed by exactly thirteen more lines.
        assertEquals(List.of("error 请选择国家/地区后再选择“上级类别”。", "f7 parent cancelled"), out.subList(out.size() - 2 - 13, out.size() - 13));
        // Tag 1 has a junior, so its level and its enableaddjunior flag are locked. Leaf tag 2
        // keeps both editable.
        List<String> withJuniors = run("{ \"form\": \"hsbs_statisticstag\", \"pk\": 1 }", "[]");
        assertTrue(withJuniors.contains("enable taglevel,enableaddjunior=false"), withJuniors.toString());
        List<String> leaf = run("{ \"form\": \"hsbs_statisticstag\", \"pk\": 2 }", "[]");
        assertTrue(leaf.contains("enable taglevel,enableaddjunior=true"), leaf.toString());
    }
}
