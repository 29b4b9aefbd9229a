/*
 * Opens fetch config 9001, whose source entity is hsbs_demosrc, and drives the field-tree and
 * value-source-field pickers from it. The test checks what each picker shows, what it returns and
 * how the fetch form stores the result. The script JSON is written with single quotes, which the
 * launcher's parser must accept for these tests to pass.
 */
package kd.swc.hsbs.formplugin.web.formula.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

/** The field tree (hsbs_field) and value-source field (hsbs_itemsrcfield) forms as the fetch config form opens them. */
class FetchFieldPickFormsTest {
    /**
     * The config already has one fetch field, salary of type BigDecimal. That single row is the
     * list the value-source picker offers.
     */
    private static final String STORE = "'store': {'bos_entityobject': [{'id': 'hsbs_demosrc', 'number': 'hsbs_demosrc', 'name': 'Demo source'}],"
            + " 'hsbs_fetchconfig': [{'id': 9001, 'name': 'Pay cfg', 'fetchsource': 'hsbs_demosrc', 'dimensionality': '0',"
            + " 'fetchfieldentry': [{'field': 'salary', 'fieldname': 'Salary', 'datatype': 'BigDecimal'}]}]}";

    @Test
    void fieldTreeOffersOnlyFieldsNotYetChosenAndReturnsTheClickedOne() {
        // The steps are: turn proration on, click the end-date name to open the field tree, pick
        // hiredate, confirm, then add a sort entry and cancel the tree it opens.
        List<String> out = Launcher.run("{" + STORE + ", 'open': {'form': 'hsbs_fetchconfig', 'pk': 9001}, 'steps': [{'set': 'proration', 'value': true},"
                + " {'click': 'prorationenddatename'}, {'node': '{hsbs_demosrc.hiredate}', 'tree': 'tv_fields'}, {'click': 'btnok'}, {'op': 'adddatasortentry'},"
                + " {'click': 'btncancel'}]}");
        // The tree is single-select, and the node sits under hsbs_demosrc.head. The picker returns
        // the braced key, which the form splits into display name Hire date and field key
        // hiredate.
        assertTrue(out.containsAll(List.of("tree tv_fields multi=false", "tree tv_fields node hsbs_demosrc.head/{hsbs_demosrc.hiredate} Hire date",
                "return \"{hsbs_demosrc.hiredate}\"", "value prorationenddatename=Hire date", "value prorationendfield=hiredate")), out.toString());
        // The number of trailing "form " lines is subtracted from the last index, so "close
        // hsbs_field" must come just before those lines. For example, with 20 lines and one form
        // line, index 18 is checked.
        assertTrue(out.get(out.size() - 1 - (int) out.stream().filter(l -> l.startsWith("form ")).count()).equals("close hsbs_field"), out.toString());
        // Cancelling the tree opened by adddatasortentry adds no sort row.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("add fetchsortentry")), out.toString());
    }

    @Test
    void sourceFieldIsPickedFromTheSourceEntitysFields() {
        // The first click on srcfieldnum comes before a source type or entity is set. The picker
        // is then opened after srctype 1 and entity hsbs_demosrc are set, confirmed once with
        // nothing selected, and confirmed again with row 1 selected.
        List<String> out = Launcher.run("{" + STORE + ", 'open': {'form': 'hsbs_fetchconfig', 'pk': 9001}, 'steps': ["
                + " {'select': 'fetchfieldentry', 'rows': [0]}, {'click': 'srcfieldnum'}, {'set': 'srctype', 'row': 0, 'value': '1'},"
                + " {'set': 'srcentity', 'row': 0, 'value': 'hsbs_demosrc'}, {'click': 'srcfieldnum'}, {'click': 'btnok'},"
                + " {'select': 'entryentity', 'rows': [1]}, {'click': 'btnok'}]}");
        // Clicking before a source is chosen draws the tip and opens nothing.
        assertTrue(out.contains("tip 请先选择值来源实体或枚举。"), out.toString());
        // OK with no selection draws the tip, and the next line is the picker's JSON return with
        // clickStatus ok.
        assertTrue(out.get(out.indexOf("tip 请选择要执行的数据。") + 1).startsWith("return {\"clickStatus\":\"ok\",\"fieldInfo\""), out.toString());
        // The picker lists salary as row 1 with seq 2. The fetch row then shows Salary(salary) and
        // stores the key salary.
        assertTrue(out.containsAll(List.of("add entryentity[1] {id=0, seq=2, srcfieldnum=salary, srcfieldname=Salary}",
                "value fetchfieldentry[0].srcfieldnum=Salary(salary)", "value fetchfieldentry[0].srcfield=salary")), out.toString());
    }
}
