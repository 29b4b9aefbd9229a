/*
 * Covers the payroll list field configuration form. A tree of rule objects drives a grid of
 * fields. An edit lock lets only one page tick and save the flags, and a second page that fails to
 * take the lock stays read-only. Each repeated search moves to the next match, and a person
 * property field keeps its stored caption when saved.
 */
package kd.swc.hsbs.formplugin.web.callistcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CalListFiledConfigPluginTest {
    /**
     * There are four child objects under group 1. 10001 has two fields, 10002 and 10003 have one
     * each, and 10004 has none. The text stops inside the open steps array, so callers append
     * steps and then "]}".
     */
    private static final String STORE = """
        {"store": {
          "hsbs_perruleobj": [{"id": 1, "number": "G1", "name": "Payroll", "index": 1},
            {"id": 10001, "number": "hsas_salaryfile", "name": "Salary file", "index": 2, "parent": 1},
            {"id": 10002, "number": "hsas_personhr", "name": "Person", "index": 3, "parent": 1},
            {"id": 10003, "number": "hsas_employee", "name": "Employee", "index": 4, "parent": 1},
            {"id": 10004, "number": "hsas_other", "name": "No fields", "index": 5, "parent": 1}],
          "hsbs_callistfieldcfg": [
            {"id": 501, "perruleobj": 10001, "number": "number", "name": "No.", "isusedbyrule": true, "isusedbyviewsch": true, "index": 1},
            {"id": 502, "perruleobj": 10001, "number": "payrollgroup", "name": "Group", "index": 2},
            {"id": 503, "perruleobj": 10002, "number": "name", "name": "Name", "index": 1},
            {"id": 504, "perruleobj": 10003, "number": "empnumber", "name": "Emp no", "index": 2}]},
         "open": {"form": "hsbs_callistfieldconfig"}, "steps": [""";

    @Test
    void theEditLockLetsOnePageTickAndSaveWhileASecondPageStaysReadOnly() {
        // The steps take the lock and tick row 1's view flag. A refresh asks for confirmation and
        // is cancelled, then the change is saved. A second page tries to take the lock, and
        // finally both pages are closed.
        List<String> out = Launcher.run(STORE + """
            {"op": "donothing_modify"}, {"set": "isusedbyviewsch", "row": 1, "value": true}, {"item": "refresh"},
            {"answer": "Cancel"}, {"op": "donothing_save"}, {"open": {"form": "hsbs_callistfieldconfig"}},
            {"op": "donothing_modify"}, {"close": true}, {"close": true}]}""");
        assertTrue(out.containsAll(List.of("tree treeviewap node 1/10001 Salary file", "tree treeviewap node 1/10002 Person")), out.toString());
        // Neither 10003 nor 10004 gets a tree node. The second test shows 10003's field listed
        // under the person node.
        assertFalse(out.stream().anyMatch(l -> l.contains("/10003 ") || l.contains("/10004 ")), out.toString());
        // Row 0 shows the caption File number instead of the stored name No.
        assertTrue(out.contains("add entryentity[0] {id=0, seq=1, number=number, name=File number, type=, isusedbyrule=true,"
                + " isusedbyviewsch=true, perruleobj=10001, field=}"), out.toString());
        // Row 0 has both flags set, and its two checkboxes are disabled.
        assertTrue(out.containsAll(List.of("enable isusedbyrule[0]=false", "enable isusedbyviewsch[0]=false")), out.toString());
        assertTrue(out.containsAll(List.of("lock hsbs_callistfieldcfg 0 edit taken", "status EDIT")), out.toString());
        // The confirm shown just before the save is the refresh prompt. Cancelling it kept the
        // tick so it could be saved.
        assertTrue(out.get(out.indexOf("op donothing_save ok") - 1).startsWith("confirm confirmToRefresh"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_callistfieldcfg 502") && l.contains("isusedbyviewsch=true")),
                out.toString());
        // The second page, page2, cannot take the lock that the first page holds. It reports an
        // error and never enters edit status.
        int second = out.indexOf("open hsbs_callistfieldconfig ADDNEW page=page2");
        List<String> page2 = out.subList(second, out.indexOf("close hsbs_callistfieldconfig"));
        assertTrue(page2.stream().anyMatch(l -> l.startsWith("error ")) && !page2.contains("status EDIT"), page2.toString());
        // The final close releases the lock.
        assertEquals("unlock hsbs_callistfieldcfg 0 edit released", out.get(out.lastIndexOf("close hsbs_callistfieldconfig") + 1));
    }

    @Test
    void personNodeShowsItsPartsAndSearchCyclesThroughMatches() {
        // The steps click the person node, search for text with no match, and then search for "e"
        // three times.
        List<String> out = Launcher.run(STORE + """
            {"node": "10002"}, {"search": "searchap", "text": "zzz"}, {"search": "searchap", "text": "e"},
            {"search": "searchap", "text": "e"}, {"search": "searchap", "text": "e"}]}""");
        // The person node also lists 10003's field, as row 1.
        assertTrue(out.contains("add entryentity[1] {id=0, seq=2, number=empnumber, name=Employee number, type=, isusedbyrule=false,"
                + " isusedbyviewsch=false, perruleobj=10003, field=}"), out.toString());
        // A search with no match answers with a tip.
        assertTrue(out.get(out.indexOf("search searchap zzz") + 1).startsWith("tip "), out.toString());
        List<String> clicks = out.subList(out.indexOf("search searchap zzz"), out.size()).stream()
                .filter(l -> l.startsWith("tree treeviewap click ")).collect(Collectors.toList());
        // Each repeated search clicks the node of the next match, giving two matches in 10001 and
        // then one in 10002.
        assertEquals(List.of("tree treeviewap click 10001", "tree treeviewap click 10001", "tree treeviewap click 10002"), clicks);
    }

    @Test
    void aPersonPropertyFieldKeepsItsCaptionOnSave() {
        // The field of person property object 10005 is listed under the person node 10002, where
        // it is ticked and saved.
        List<String> out = Launcher.run("""
            {"store": {"hsbs_perruleobj": [{"id": 1, "number": "G1", "index": 1}, {"id": 10002, "number": "hsas_personhr", "index": 2, "parent": 1},
              {"id": 10005, "number": "hsas_pernontsprop", "index": 3, "parent": 1}],
              "hsbs_callistfieldcfg": [{"id": 505, "perruleobj": 10005, "number": "nationality", "name": "Nationality", "index": 1}]},
             "open": {"form": "hsbs_callistfieldconfig"}, "steps": [{"node": "10002"}, {"op": "donothing_modify"},
              {"set": "isusedbyrule", "row": 0, "value": true}, {"op": "donothing_save"}]}""");
        // The saved row keeps the stored name Nationality.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_callistfieldcfg 505") && l.contains("name=Nationality")), out.toString());
    }
}
