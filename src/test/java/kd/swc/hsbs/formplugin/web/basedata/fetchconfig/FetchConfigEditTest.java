/*
 * Covers the fetch-config edit form, which maps fields of a chosen fetch source onto fetch items
 * and filters source rows by numbered conditions. ITEMS seeds two source entities, two data types
 * and two enabled fetch items, and CONFIG adds the saved config 9001. Each test splices or edits
 * these strings with replace before passing them to run. The checks cover building and saving a
 * config, condition numbering, refusal of self-reference and of bad custom logic text, the
 * source-change confirm, and the cycle and reference checks on enable and disable.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class FetchConfigEditTest {
    /**
     * Both entity objects use modeltype BaseFormModel. Fetch items 1001 (numeric type 1010) and
     * 1002 (date type 1050) are enabled with status 'C'.
     */
    static final String ITEMS = "'bos_entityobject': [{'id': 'hsbs_demosrc', 'number': 'hsbs_demosrc', 'name': 'Demo source', 'modeltype': 'BaseFormModel'},"
            + " {'id': 'bos_org', 'number': 'bos_org', 'name': 'Org', 'modeltype': 'BaseFormModel'}],"
            + " 'hsbs_datatype': [{'id': 1010, 'number': 'num'}, {'id': 1050, 'number': 'date'}],"
            + " 'hsbs_fetchitem': [{'id': 1001, 'number': 'FI001', 'name': 'Base pay', 'uniquecode': 'FI001', 'datatype': 1010, 'enable': '1', 'status': 'C'},"
            + " {'id': 1002, 'number': 'FI002', 'name': 'Hire day', 'uniquecode': 'FI002', 'datatype': 1050, 'enable': '1', 'status': 'C'}]";
    /** Config 9001: salary -> Base pay, condition T01 org = person parameter P1. */
    static final String CONFIG = "'hsbs_fetchconfig': [{'id': 9001, 'number': 'C1', 'name': 'Pay cfg', 'fetchsource': 'hsbs_demosrc', 'enable': '1',"
            + " 'dimensionality': '0', 'conditionlogictype': '1', 'conditionlogictext': 'T01 ', 'conditionlogiccode': 'T01 ',"
            + " 'fetchfieldentry': [{'field': 'salary', 'fieldname': 'Salary', 'datatype': 'BigDecimal', 'fetchitem': 1001}],"
            + " 'relationentity': [{'conditionnumber': 'T01', 'filterfield': 'org.id', 'filterdatatype': 'Id', 'comparetype': '等于',"
            + " 'condition': 'equal', 'valuetype': '1', 'comparevaluetext': 'Employee', 'comparevalue': 'P1'}]}]";

    /**
     * Same script layout as the other edit tests: store holds entity arrays without the outer
     * braces.
     */
    private static List<String> run(String store, String open, String steps) {
        return Launcher.run("{'store': {" + store + "}, 'open': " + open + ", 'steps': [" + steps + "]}");
    }

    @Test
    void mapsSourceFieldsToFetchItemsWithAPersonConditionAndSaves() {
        // The first addrelationentry runs before any source is chosen and only raises a tip. The
        // later steps check two fields, map the first to 1001, and add an org condition. That
        // condition's compare type, value type and value are then set through three combo dialogs.
        List<String> out = run(ITEMS, "{'form': 'hsbs_fetchconfig'}",
                "{'op': 'addrelationentry'}, {'set': 'fetchsource', 'value': 'hsbs_demosrc'}, {'op': 'addfetchfieldentry'},"
                + " {'check': ['{hsbs_demosrc.salary}', '{hsbs_demosrc.hiredate}'], 'tree': 'tv_fields'}, {'click': 'btnok'},"
                + " {'select': 'fetchfieldentry', 'rows': [0]}, {'f7': 'fetchitem', 'row': 0}, {'pick': [1001]},"
                + " {'op': 'addrelationentry'}, {'node': '{hsbs_demosrc.org}', 'tree': 'tv_fields'}, {'click': 'btnok'},"
                + " {'select': 'relationentity', 'rows': [0]}, {'click': 'comparevaluetype'},"
                + " {'click': 'comparetype'}, {'set': 'combofield', 'value': 'equal'}, {'click': 'btnok'},"
                + " {'click': 'comparevaluetype'}, {'set': 'combofield', 'value': '1'}, {'click': 'btnok'},"
                + " {'click': 'comparevaluetext'}, {'set': 'combofield', 'value': 'P1'}, {'click': 'btnok'}, {'op': 'save'}");
        // The tip asking for a source first must come before the source value is set.
        assertTrue(out.indexOf("tip 请先选择取数来源。") < out.indexOf("value fetchsource=hsbs_demosrc(hsbs_demosrc)"), out.toString());
        // The second checked field becomes row 1, takes its Date type from the source, and has no
        // fetch item yet.
        assertTrue(out.contains("add fetchfieldentry[1] {id=0, seq=2, field=hiredate, fieldname=Hire date, datatype=Date, sumtype=, fetchitem=null,"
                + " srctype=, srcentity=null, srcenum=null, srcfieldnum=, srcfield=}"), out.toString());
        // The fetch-item F7 keeps enabled items of types 1030 and 1010. Both exclusion lists, by
        // number and by id, are empty here.
        assertTrue(out.contains("filter (((enable in 1) AND (datatype in [1030, 1010])) AND (number not in [])) AND (id not in [])"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("add relationentity[0] {id=0, seq=1, conditionnumber=T01, filterfield=org.id, filterfieldname=Org.")
                && l.contains("filterdatatype=Id")), out.toString());
        // Clicking comparevaluetype before a compare condition is chosen gives this tip. That is
        // why the steps choose the condition first and then click comparevaluetype again.
        assertTrue(out.contains("tip 请先选择判断条件。"), out.toString());
        // The person parameter P1 is shown as 员工 rather than by its code.
        assertTrue(out.contains("value relationentity[0].comparevaluetext=员工"), out.toString());
        String saved = out.stream().filter(l -> l.startsWith("saved hsbs_fetchconfig")).findFirst().orElse("");
        assertTrue(saved.contains("field=salary, fieldname=Salary, datatype=BigDecimal, sumtype=, fetchitem=1001"), saved);
        // Value type '1' is saved together with its display text and its code P1.
        assertTrue(saved.contains("condition=equal, comparevaluetype=人员参数, valuetype=1, comparevaluetext=员工, comparevalue=P1"), saved);
    }

    @Test
    void nextConditionNumberFollowsTheHighestInUse() {
        // With the one existing condition numbered T07, the added row must get T08.
        String store = ITEMS + ", " + CONFIG.replace("'conditionnumber': 'T01'", "'conditionnumber': 'T07'");
        List<String> out = run(store, "{'form': 'hsbs_fetchconfig', 'pk': 9001}",
                "{'op': 'addrelationentry'}, {'node': '{hsbs_demosrc.salary}', 'tree': 'tv_fields'}, {'click': 'btnok'}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("add relationentity[1] {id=0, seq=2, conditionnumber=T08, filterfield=salary")),
                out.toString());
    }

    @Test
    void fetchItemUsedAsItsOwnConditionIsRefused() {
        // Value type '4' with FI001 makes the condition compare against Base pay, the item this
        // same config outputs, so save must be refused.
        String store = ITEMS + ", " + CONFIG.replace("'valuetype': '1', 'comparevaluetext': 'Employee', 'comparevalue': 'P1'",
                "'valuetype': '4', 'comparevaluetext': 'Base pay', 'comparevalue': 'FI001'");
        List<String> out = run(store, "{'form': 'hsbs_fetchconfig', 'pk': 9001}", "{'op': 'save'}");
        assertTrue(out.contains("error 取数项目:Base pay，循环依赖的数据不能进行保存。"), out.toString());
        assertTrue(out.contains("op save cancelled"), out.toString());
    }

    @Test
    void customLogicMustNotEndWithAKeyword() {
        List<String> out = run(ITEMS + ", " + CONFIG, "{'form': 'hsbs_fetchconfig', 'pk': 9001}",
                "{'set': 'conditionlogictype', 'value': '3'}, {'set': 'conditionlogictext', 'value': 'T01 并且'}, {'op': 'save'}");
        // The word 并且 in the logic text becomes and in conditionlogiccode. The trailing keyword
        // then blocks save with the tip below.
        assertTrue(out.contains("value conditionlogiccode=T01 and"), out.toString());
        assertTrue(out.contains("tip 条件表达式不得以关键词开头或结尾。"), out.toString());
        assertTrue(out.contains("op save cancelled"), out.toString());
    }

    @Test
    void changingTheSourceAsksFirstAndClearsOnlyOnYes() {
        List<String> out = run(ITEMS + ", " + CONFIG,
                "{'form': 'hsbs_fetchconfig', 'pk': 9001}",
                "{'set': 'fetchsource', 'value': 'bos_org'}, {'answer': 'No'}, {'set': 'fetchsource', 'value': 'bos_org'}, {'answer': 'Yes'}");
        int no = out.indexOf("confirm fetchsource 更改取数来源，关联信息内容将被清空，确认更改？");
        // Answering No restores the old source right after the confirm. Only the later Yes clears
        // both entries and keeps bos_org.
        assertEquals("value fetchsource=hsbs_demosrc(hsbs_demosrc)", out.get(no + 1));
        assertTrue(out.subList(no + 2, out.size()).containsAll(List.of("clear fetchfieldentry", "clear relationentity")), out.toString());
        assertTrue(out.contains("form fetchsource=bos_org(bos_org)"), out.toString());
    }

    @Test
    void enablingRefusesACycleThroughAnotherConfig() {
        // Config 9001 now compares against item 1002 and starts disabled. Config 9002 produces
        // 1002 and compares against 1001, which 9001 produces. Enabling 9001 therefore closes a
        // two-config cycle.
        String store = ITEMS + ", " + CONFIG.replace("'valuetype': '1', 'comparevaluetext': 'Employee', 'comparevalue': 'P1'",
                "'valuetype': '4', 'comparevaluetext': 'Hire day', 'comparevalue': 'FI002'").replace("'enable': '1'", "'enable': '0'")
                .replace("}]}]", "}]}, {'id': 9002, 'name': 'Hire cfg', 'relationentity': [{'valuetype': '4', 'comparevalue': 'FI001'}]}]")
                + ", 'hsbs_fetchconfigitem': [{'id': 1, 'configtype': '0', 'fetchconfig': 9002, 'fetchitem': 1002},"
                + " {'id': 2, 'configtype': '0', 'fetchconfig': 9001, 'fetchitem': 1001}]";
        List<String> out = run(store, "{'form': 'hsbs_fetchconfig', 'pk': 9001}", "{'op': 'enable'}");
        assertTrue(out.contains("error 取数配置【Pay cfg】【Hire cfg】存在循环依赖，请检查取数配置，并修改。"), out.toString());
        assertTrue(out.contains("op enable cancelled"), out.toString());
    }

    @Test
    void disablingAReferencedConfigAsksThenDisables() {
        // Config 9002 compares against FI001, which 9001 produces through its link row, so
        // disabling 9001 asks first.
        String store = ITEMS + ", " + CONFIG.replace("}]}]", "}]}, {'id': 9002, 'name': 'Other cfg', 'relationentity': [{'valuetype': '4', 'comparevalue': 'FI001'}]}]")
                + ", 'hsbs_fetchconfigitem': [{'id': 1, 'configtype': '0', 'fetchconfig': 9001, 'fetchitem': 1001}]";
        List<String> out = run(store, "{'form': 'hsbs_fetchconfig', 'pk': 9001}", "{'op': 'disable'}, {'answer': 'Yes'}, {'op': 'delete'}");
        int confirm = out.indexOf("confirm checkFetchItemQuoteDisable 存在取数项目被其他配置关联，如果禁用会影响计算取数，确认继续？");
        assertEquals(List.of("detail 取数配置“Other cfg”引用了取数项目：Base pay。", "op disable cancelled"), out.subList(confirm + 1, confirm + 3));
        assertTrue(out.contains("op disable ok"), out.toString());
        assertTrue(out.contains("deleted hsbs_fetchconfig 9001"), out.toString());
        // The delete after the disable must not be refused for the reference or for the link row.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("delete refused")), out.toString());
    }

    @Test
    void yesOnTheDepthWarningRaisedByEnableEnables() {
        // C1 gets an output row for 1001, the item its link row produces. Enabling it then goes
        // through the seven-deep chain.
        String store = FetchConfigListTest.chain(7, false).replace("'C1', 'enable': '0'", "'C1', 'enable': '0', 'fetchfieldentry': [{'fetchitem': 1001}]");
        List<String> out = run(store, "{'form': 'hsbs_fetchconfig', 'pk': 9001}", "{'op': 'enable'}, {'answer': 'Yes'}");
        assertTrue(out.contains("confirm fetch_too_many_notify 取数项目依赖层次将超过5层，可能增大计算框架复杂度以及计算性能损耗，确认继续？"), out.toString());
        // The warning names more than 5 levels, and Yes then completes the enable and sets enable
        // to 1 on the form.
        assertTrue(out.contains("op enable ok") && out.contains("form enable=1"), out.toString());
    }
}
