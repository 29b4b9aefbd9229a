/*
 * Exercises the plugin fetch-config edit form, where a class path, output fetch items and input
 * parameters are entered. Each test seeds STORE plus its own rows, opens the form either new or by
 * pk, and plays its steps through the run helper. It then searches the returned lines. The tests
 * cover path validation, saving fixed-value and fetch-item inputs, the confirm raised when the
 * area type changes, and how Yes on the depth warning lets save or enable go on.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CustFetchConfigEditTest {
    /**
     * Item 1001 is numeric (datatype 1010) and item 1002 is a date (datatype 1050). Config 9002
     * already produces 1002 through a configtype '0' link row.
     */
    private static final String STORE = "'hsbs_datatype': [{'id': 1010, 'number': 'num'}, {'id': 1050, 'number': 'date'}],"
            + " 'hsbs_fetchitem': [{'id': 1001, 'number': 'FI001', 'name': 'Base pay', 'uniquecode': 'FI001', 'datatype': 1010, 'enable': '1', 'status': 'C'},"
            + " {'id': 1002, 'number': 'FI002', 'name': 'Hire day', 'uniquecode': 'FI002', 'datatype': 1050, 'enable': '1', 'status': 'C'}],"
            + " 'hsbs_fetchconfig': [{'id': 9002, 'name': 'Hire cfg', 'dimensionality': '0'}],"
            + " 'hsbs_fetchconfigitem': [{'id': 1, 'configtype': '0', 'fetchconfig': 9002, 'fetchitem': 1002}]";

    /**
     * Joins the store rows, the open spec and the steps into one script. The store argument must
     * be comma-joined entity arrays without outer braces, as STORE is.
     */
    private static List<String> run(String store, String open, String steps) {
        return Launcher.run("{'store': {" + store + "}, 'open': " + open + ", 'steps': [" + steps + "]}");
    }

    @Test
    void outputsAndFixedOrFetchItemInputsAreSaved() {
        // The first save fails on the Chinese path. The second save fails on the still-empty
        // second input row. Only the third save, after row 1 gets item 1002, is expected to
        // produce the saved line.
        List<String> out = run(STORE, "{'form': 'hsbs_custfetchconfig'}",
                "{'set': 'fetchpath', 'value': 'kd.swc.取数.P'}, {'op': 'addoutentry'},"
                + " {'select': 'fetchfieldentry', 'rows': [0]}, {'f7': 'fetchitem', 'row': 0}, {'pick': [1001]},"
                + " {'op': 'addinputentry'}, {'op': 'addinputentry'},"
                + " {'set': 'inputparam', 'row': 0, 'value': 'p1'}, {'set': 'inputparamname', 'row': 0, 'value': 'Start'},"
                + " {'set': 'inputparamdatatype', 'row': 0, 'value': 'Date'}, {'set': 'inputparamitemtype', 'row': 0, 'value': '1'},"
                + " {'select': 'inputfieldentry', 'rows': [0]}, {'click': 'inputparamitem'}, {'set': 'datevalue', 'value': '2024-01-31'}, {'click': 'btnok'},"
                + " {'op': 'save'}, {'set': 'fetchpath', 'value': 'kd.swc.demo.MyFetch'}, {'op': 'save'},"
                + " {'set': 'inputparam', 'row': 1, 'value': 'p2'}, {'set': 'inputparamname', 'row': 1, 'value': 'Hire'},"
                + " {'set': 'inputparamitemtype', 'row': 1, 'value': '2'}, {'set': 'inputparamdatatype', 'row': 1, 'value': 'Date'},"
                + " {'select': 'inputfieldentry', 'rows': [1]}, {'click': 'inputparamitem'}, {'pick': [1002]}, {'op': 'save'}");
        assertTrue(out.contains("tip 插件路径不允许输入中文。"), out.toString());
        // Item type '1' with data type Date opens the fixed-value dialog and passes the row's data
        // type on as filterDataType.
        assertTrue(out.contains("showform hsbs_fixedvalueinput status=ADDNEW params={\"filterDataType\":\"Date\"}"), out.toString());
        assertTrue(out.contains("value inputfieldentry[0].inputparamitem=2024-01-31"), out.toString());
        // The message counts rows from 1, so 第2行 is the second input row, index 1, left empty at
        // the second save.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("tip 请填写“入参”第2行：")), out.toString());
        // Item type '2' opens the fetch-item F7, filtered to the row's Date type (1050) and to id
        // 1002. Item 1002 is the only item with a link row in STORE. The picked name then fills
        // the display field.
        assertTrue(out.containsAll(List.of("filter datatype in [1050]", "filter id in [1002]", "value inputfieldentry[1].inputparamitem=Hire day")),
                out.toString());
        String saved = out.stream().filter(l -> l.startsWith("saved hsbs_custfetchconfig")).findFirst().orElse("");
        // The stored row keeps the fetch item id 1002 in inputparamfetchitem, next to the display
        // name.
        assertTrue(saved.contains("fetchpath=kd.swc.demo.MyFetch") && saved.contains("inputparamfetchitem=1002"), saved);
    }

    @Test
    void areaTypeChangeAsksWhenOnlyFetchItemInputsHoldData() {
        // Config 7001 holds only one input, and it is of the fetch-item type '2'.
        String store = STORE + ", 'hsbs_custfetchconfig': [{'id': 7001, 'name': 'P cfg', 'areatype': '1', 'enable': '10', 'dimensionality': '0',"
                + " 'inputfieldentry': [{'inputparam': 'p2', 'inputparamitemtype': '2', 'inputparamdatatype': 'Date',"
                + " 'inputparamfetchitem': 1002, 'inputparamitem': 'Hire day'}]}]";
        List<String> out = run(store, "{'form': 'hsbs_custfetchconfig', 'pk': 7001}", "{'set': 'areatype', 'value': '2'}, {'answer': 'No'}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm ")), out.toString());
        // Answering No puts the stored area type '1' back on the form.
        assertTrue(out.contains("form areatype=1"), out.toString());
    }

    @Test
    void yesOnTheDepthWarningRerunsSaveOrEnable() {
        // chain(7, false) supplies items 1001..1007, each produced by one of configs 9001..9007.
        // Item 1099 is prepended as an item no config produces and serves as this plugin config's
        // output. The input reads 1001, the head of the chain, so both save and enable raise a
        // question, which the steps answer Yes.
        String store = FetchConfigListTest.chain(7, false).replace("'hsbs_fetchitem': [", "'hsbs_fetchitem': [{'id': 1099, 'name': 'Out', 'uniquecode': 'OUT'}, ")
                + ", 'hsbs_custfetchconfig': [{'id': 7001, 'name': 'P cfg', 'enable': '0', 'fetchpath': 'kd.P',"
                + " 'fetchfieldentry': [{'fetchitem': 1099}], 'inputfieldentry': [{'inputparam': 'p1', 'inputparamname': 'In', 'inputparamitemtype': '2',"
                + " 'inputparamdatatype': 'BigDecimal', 'inputparamfetchitem': 1001, 'inputparamitem': 'I1'}]}]";
        String steps = "{'op': 'save'}, {'answer': 'Yes'}, {'op': 'enable'}, {'answer': 'Yes'}";
        List<String> out = run(store, "{'form': 'hsbs_custfetchconfig', 'pk': 7001}", steps);
        assertTrue(out.contains("op save ok") && out.contains("op enable ok") && out.contains("form enable=1"), out.toString());
        // An output item that another config already produces is still refused after Yes.
        out = run(store.replace("'fetchitem': 1099", "'fetchitem': 1007"), "{'form': 'hsbs_custfetchconfig', 'pk': 7001}", steps);
        // Item 1007 is already produced by config 9007 through its link row. The error names it as
        // I7, and no save ever reports ok.
        assertTrue(out.contains("error 存在以下取数项目已经被使用：[I7]，请确认后重试。") && !out.contains("op save ok"), out.toString());
    }
}
