/*
 * Tests hsbs_salaryitem editing from the salaryitem-edit example: what choosing a data type, area,
 * country and payout flag does on a new item, the checks when editing saved item 301, and when
 * precision and rounding are required on save.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalaryItemEditTest {
    /** The example's store with a saved numeric item added, opened as given, with the steps given. */
    private static String script(String open, String steps) throws Exception {
        // Only the text before the first "open" key is kept, which drops the example's own open
        // and steps.
        String example = Files.readString(Path.of("examples/salaryitem-edit.json"));
        String store = example.substring(0, example.indexOf("\"open\""));
        // The item is added by text replacement; if the example lacked the exact text "store": {,
        // item 301 would be missing.
        return store.replace("\"store\": {", """
                "store": { "hsbs_salaryitem": [ { "id": 301, "number": "SI01", "name": "Rate", "enable": "1", "status": "C", "datatype": 1010,
                                                  "datalength": 13, "dataprecision": 1050, "dataround": 1010, "areatype": "1" } ],""")
                + "\"open\": " + open + ", \"steps\": [" + steps + "] }";
    }

    @Test
    void typeAreaTaxAndPayoutRulesOnANewItem() throws Exception {
        List<String> out = Launcher.run(Files.readString(Path.of("examples/salaryitem-edit.json")));
        // The three type defaults appear 8 to 10 lines after NUM is chosen, so any extra line in
        // between breaks this.
        int numeric = out.indexOf("value datatype=1010(NUM)");
        assertEquals(List.of("value datalength=13", "value dataprecision=1030(P2)", "value dataround=1010(HALFUP)"),
                out.subList(numeric + 8, numeric + 11));
        // Choosing type T01 sets calblock on the very next line.
        assertEquals("value calblock=CB1", out.get(out.indexOf("value salaryitemtype=201(T01)") + 1));
        assertTrue(out.contains("confirm areaType 切换后将清空“薪酬项目类别”及“薪酬项目统计类别”，确定继续？"), out.toString());
        assertTrue(out.contains("value salaryitemtype=null"), out.toString());
        // Within 8 lines of choosing country 7, taxtag becomes enabled and required.
        int country = out.indexOf("value country=7(CN)");
        assertTrue(out.subList(country, country + 8).containsAll(List.of("enable taxtag=true", "mustinput taxtag=true")), out.toString());
        // The type F7 offers area 2 items for country 7 and all area 1 items.
        assertTrue(out.contains("filter ((areatype = 2) AND (country = 7)) OR (areatype = 1)"), out.toString());
        int payout = out.indexOf("value ispayoutitem=1");
        // Setting the payout flag switches datatype to AMT on the next line, then clears
        // precision, shows cost allotment and locks the type.
        assertEquals("value datatype=1020(AMT)", out.get(payout + 1));
        assertTrue(out.subList(payout, out.size()).containsAll(List.of("value dataprecision=null", "visible costallotsetting=true",
                "enable datatype=false")), out.toString());
    }

    @Test
    void enabledItemRefusesPayoutOnNumbersAndAsksBeforeLoweringPrecision() throws Exception {
        // Item 301 is numeric with precision 1050; it tries payout, lowers precision to 1030,
        // cancels one save, confirms the next, and then saves again with 1050.
        List<String> out = Launcher.run(script("{ \"form\": \"hsbs_salaryitem\", \"pk\": 301 }", """
                { "set": "ispayoutitem", "value": "1" }, { "set": "dataprecision", "value": 1030 }, { "op": "save" },
                { "answer": "Cancel" }, { "op": "save" }, { "answer": "Yes" }, { "set": "dataprecision", "value": 1050 },
                { "op": "save" }"""));
        // indexOf finds the first payout line; the two lines after it are the refusal and the
        // reset to 0.
        assertEquals(List.of("tip 实发项目的数据类型须为“金额”类型。", "value ispayoutitem=0"),
                out.subList(out.indexOf("value ispayoutitem=1") + 1, out.indexOf("value ispayoutitem=1") + 3));
        int confirm = out.indexOf("confirm save 请注意：修改后将影响历史数据的小数位展示，已存储的历史数据不会修改，"
                + "可能导致合计行数据与明细汇总数据不相等，确定要修改精度吗？");
        // Cancel at the precision prompt stops the save.
        assertEquals("op save cancelled", out.get(confirm + 1));
        // Saved twice: once after Yes, once with 1050 back.
        assertEquals(2, out.stream().filter(l -> l.startsWith("saved hsbs_salaryitem 301")).count(), out.toString());
        assertTrue(out.get(out.size() - 1).contains("dataprecision=1050"), out.toString());
    }

    @Test
    void hiddenPrecisionAndRoundingAreNotNeededOnSaveButShownEmptyOnesAre() throws Exception {
        // A NUM item with no precision fails to save; after switching to type 1030 the same item
        // saves.
        List<String> out = Launcher.run(script("{ \"form\": \"hsbs_salaryitem\", \"status\": \"ADDNEW\" }", """
                { "set": "number", "value": "SI02" }, { "set": "name", "value": "Remark" }, { "set": "salaryitemtype", "value": 201 },
                { "set": "datatype", "value": 1010 }, { "set": "dataprecision", "value": null }, { "op": "save" },
                { "set": "datatype", "value": 1030 }, { "op": "save" }"""));
        assertEquals(List.of("op save failed: dataprecision must be filled in", "op save ok"),
                out.stream().filter(l -> l.startsWith("op save")).toList());
        // Type 1030 saves with datalength 200 and no precision or rounding.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_salaryitem") && l.contains("datatype=1030, datalength=200,"
                + " dataprecision=null, dataround=null")), out.toString());
    }
}
