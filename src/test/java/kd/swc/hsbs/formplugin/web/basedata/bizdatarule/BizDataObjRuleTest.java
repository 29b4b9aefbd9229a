/*
 * Tests the hsbs_bizdataobjrule form and list through scripted runs. The edit script seeds
 * mandatory configs into a new rule, locks their cells, adds picked configs by id, refuses
 * deleting mandatory rows and duplicate picks, builds a dimension row when the match rule changes,
 * and saves. Variants of that script rewrite its steps or one sort value to check a pick within a
 * row and the order of the picker. Separate scripts check that a preset rule opens read-only and
 * that the list keeps a single default rule.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizdatarule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizDataObjRuleTest {
    /**
     * Reads a file under examples and runs it.
     */
    private static List<String> example(String name) throws IOException {
        return Launcher.run(Files.readString(Path.of("examples/" + name)));
    }

    @Test
    void newRuleSeedsMandatoryConfigsAddsPickedOnesAndGuardsThem() throws IOException {
        List<String> out = example("bizdatarule-edit.json");
        assertEquals(List.of("add entryentity[0] {id=0, seq=1, bizobjruleconf=9001, mustrequired=true, fillmode=1}",
                "add entryentity[1] {id=0, seq=2, bizobjruleconf=9002, mustrequired=false, fillmode=1}",
                "enable mustrequired[0]=false", "enable fillmode[0]=false", "enable bizobjruleconf[0]=false",
                "enable bizobjruleconf[1]=false"), out.subList(1, 7));
        // The config picker leaves out the two ids already in the entry.
        assertTrue(out.contains("filter id not in [9001, 9002]"), out.toString());
        assertTrue(out.contains("add entryentity[2] {id=0, seq=3, bizobjruleconf=9003, mustrequired=true, fillmode=0}"),
                "picked configs come in by their ids");
        // Deleting a mandatory row prints the tip, and the deleteentry op is cancelled on the next
        // line.
        int mandatory = out.indexOf("tip 存在必选数据,不能删除");
        assertEquals("op deleteentry cancelled", out.get(mandatory + 1));
        // Setting row 3 to 9003, already used in row 2, gives the duplicate tip, and the value is
        // then set to 9004.
        int duplicate = out.indexOf("value entryentity[3].bizobjruleconf=9003(dept)");
        assertEquals(List.of("tip 存在重复的数据,请重新选择", "value entryentity[3].bizobjruleconf=9004(post)"),
                out.subList(duplicate + 1, duplicate + 3), "changes after adding configs are still checked");
        assertTrue(out.contains("delete entryentity[2] rows=[2]"), out.toString());
        // Setting matchrule to 2 adds one dimension row for hsbs_bizdatadim and then shows the
        // custom dimension flex panel.
        int dims = out.indexOf("value matchrule=2");
        assertEquals(List.of("add dimentryentity[0] {id=0, seq=1, entityobject=hsbs_bizdatadim, dimensionlistlink=testlink}",
                "visible customdimflex=true"), out.subList(dims + 1, dims + 3));
        assertEquals(2, out.stream().filter(l -> l.startsWith("showform hsbs_bizdatadim")).count(), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizdataobjrule") && l.contains("default=false")), out.toString());
        assertTrue(out.contains("status VIEW"), out.toString());
    }

    @Test
    void aConfigPickedInARowFillsThatRow() throws IOException {
        String example = Files.readString(Path.of("examples/bizdatarule-edit.json"));
        // Keeps the example's store and open parts by cutting at "steps", then substitutes new
        // steps: pick 9003 into a new row, open the config picker on row 2 and pick 9004.
        List<String> out = Launcher.run(example.substring(0, example.indexOf("\"steps\"")) + "\"steps\": [{\"op\": \"donothing\"},"
                + " {\"pick\": [9003]}, {\"f7\": \"bizobjruleconf\", \"row\": 2}, {\"pick\": [9004]}]}");
        // Picking 9004 in row 2 overwrites that row and then sets its mustrequired to false and
        // its fillmode to 1.
        int picked = out.indexOf("value entryentity[2].bizobjruleconf=9004(post)");
        assertEquals(List.of("value entryentity[2].mustrequired=false", "value entryentity[2].fillmode=1"),
                out.subList(picked + 1, picked + 3));
    }

    @Test
    void configPickerListsConfigsBySort() throws IOException {
        // Raising the config stored with sort 3 to sort 10 must place it after post (sort 4), so
        // the picker lists configs by ascending sort.
        List<String> out = Launcher.run(Files.readString(Path.of("examples/bizdatarule-edit.json")).replace("\"sort\": 3", "\"sort\": 10"));
        int list = out.indexOf("filter id not in [9001, 9002]");
        assertEquals(List.of("row 0 number=post name=Post mustchoose=false mustrequired=false mustmodify=true description= sort=4",
                "row 1 number=dept name=Department mustchoose=false mustrequired=true mustmodify=true description= sort=10"), out.subList(list + 1, list + 3));
    }

    @Test
    void presetRuleOpensReadOnly() throws IOException {
        List<String> out = example("bizdatarule-preset.json");
        int view = out.indexOf("status VIEW");
        // The line right after status VIEW must be the visibility line for the new, modify,
        // disable and save buttons and the add-row entry.
        assertTrue(out.get(view + 1).startsWith("visible bar_new,bar_modify,bar_disable,bar_save,newentry"), out.toString());
    }

    @Test
    void listMakesTheOneSelectedRuleTheOnlyDefault() throws IOException {
        List<String> out = example("bizdatarule-list.json");
        // The tips appear in this order: nothing selected, more than one row selected, and the
        // rule is already the default.
        assertEquals(List.of("tip 请先选择一条数据", "tip 只能选择一条数据", "tip 已是默认数据"),
                out.stream().filter(l -> l.startsWith("tip ")).toList());
        assertTrue(out.contains("success 设置成功"), out.toString());
        // Making 8002 the default must leave 8001 stored with default false, so only one default
        // remains.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("record hsbs_bizdataobjrule 8001") && l.contains("default=false")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("record hsbs_bizdataobjrule 8002") && l.contains("default=true")), out.toString());
    }
}
