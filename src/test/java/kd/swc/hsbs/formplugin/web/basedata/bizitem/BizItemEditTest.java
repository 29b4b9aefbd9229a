/*
 * Runs the hsbs_bizitem edit form from one stored example, with the steps replaced in each test.
 * One test deletes two property rows, one of which is audited and kept, then adds a property
 * through a picker that leaves out the remaining row. The other test checks bound validation on
 * save, and checks that turning cycle off clears and hides the extended properties once the change
 * is confirmed.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizItemEditTest {
    /**
     * Cuts the example at its "steps" key and appends the given steps, so the store and open parts
     * stay and the new array closes the JSON.
     */
    private static String script(String steps) throws Exception {
        String example = Files.readString(Path.of("examples/bizitem-edit.json"));
        return example.substring(0, example.indexOf("\"steps\"")) + "\"steps\": [" + steps + "] }";
    }

    @Test
    void auditedPropertiesSurviveDeletionAndPickedOnesBringTheirLength() throws Exception {
        List<String> out = Launcher.run(script("""
                { "select": "bizitempropentry", "rows": [0, 1] }, { "item": "delprop" }, { "close": true },
                { "item": "addprop" }, { "pick": [502] }"""));
        assertTrue(out.contains("tips islistgenerate=Cycle items never generate a result list."), out.toString());
        assertTrue(out.contains("value bizitempropentry[0].propinputminval=1.50"), out.toString());
        // Only row 1 is deleted; the audited P01 row is reported as the one failure out of two
        // rows.
        assertEquals("op deleteentry ok", out.get(out.indexOf("delete bizitempropentry[1] rows=[1]") + 1));
        assertTrue(out.stream().anyMatch(l -> l.contains("\"title\":\"共2条数据，删除成功1条，失败1条。\"")
                && l.contains("P01：该项目的属性已审核 ，不能删除。")), out.toString());
        // The picker filter keeps audited, enabled properties of org 100 or of no org, and leaves
        // out 501, which is still in the entry.
        assertTrue(out.contains("filter (((status = C) AND (enable = 1)) AND ((createorg = 100) OR (createorg is null)))"
                + " AND (id not in [501])"), out.toString());
        assertTrue(out.contains("value bizitempropentry[1].propdatalength=50"), out.toString());
    }

    @Test
    void boundsAreCheckedOnSaveAndLeavingCycleClearsExtendedProperties() throws Exception {
        List<String> out = Launcher.run(script("""
                { "set": "inputminval", "value": "1.234" }, { "set": "inputmaxval", "value": "abc" }, { "op": "save" },
                { "set": "inputmaxval", "value": "" }, { "op": "save" }, { "set": "cycle", "value": "0" }, { "answer": "Yes" }"""));
        // The min error comes two lines after 1.234 is set; abc as the max then cancels the save,
        // and an empty max saves with ismaxvalnull 1.
        assertEquals("error 最小输入值不符合小数位数限制。", out.get(out.indexOf("value inputminval=1.234") + 2));
        assertEquals("op save cancelled", out.get(out.indexOf("tip 请按要求填写“最大输入值”。") + 1));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizitem 9001") && l.contains("minvalue=1.234")
                && l.contains("ismaxvalnull=1")), out.toString());
        // The refresh op is printed two lines before the confirmation asked when cycle is switched
        // off.
        assertEquals("op refresh ok", out.get(out.indexOf("confirm cycleChangeCallBack 非循环项不支持设置扩展属性，相关设置将清空，是否继续？") - 2));
        int cleared = out.indexOf("clear bizitempropentry");
        // Answering Yes hides isextprop and the property set just before the entry is cleared, and
        // isextprop is then set to false.
        assertEquals(List.of("visible isextprop,bizitempropset=false"), out.subList(cleared - 1, cleared));
        assertEquals("value isextprop=false", out.get(cleared + 1));
    }
}
