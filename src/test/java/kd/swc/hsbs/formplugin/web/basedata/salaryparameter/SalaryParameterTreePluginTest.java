/*
 * Drives the parameter tree form itself. The tests cover which node it opens first and switching
 * between nodes. They also cover prompts before leaving or closing with unsaved edits, search, and
 * which config records become nodes. Each node opens its form through a showform line in ADDNEW
 * status, with the node id as its id parameter. Answers meant for the tree's own prompts are sent
 * with "on" set to the tree form.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.click;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalaryParameterTreePluginTest {
    /**
     * Two leaves under root 1. Node 12 is listed last, so it is the one opened first.
     */
    private static final String NODES = node(11, "slipquery", "hsbs_slipqueryparam", "{\"querydaterange\": \"1\"}") + ", "
            + node(12, "calbatch", "hsbs_calbatchparam", "{\"threadDealCount\": \"8\", \"batchCount\": \"500\"}");

    @Test
    void opensTheLastLeafOfTheFirstRootAndSwitchesNodes() {
        List<String> out = ParamScripts.run(NODES, null, click(11));
        // Opening focuses node 12, shows its form and loads batchCount 500; the click on 11 then
        // shows the slip query form.
        assertTrue(out.contains("tree treeview focus 12"), out.toString());
        assertTrue(out.contains("showform hsbs_calbatchparam status=ADDNEW params={\"id\":\"12\"}"), out.toString());
        assertTrue(out.contains("value batchcount=500"), out.toString());
        assertTrue(out.contains("showform hsbs_slipqueryparam status=ADDNEW params={\"id\":\"11\"}"), out.toString());
    }

    @Test
    void unsavedEditsAskBeforeLeavingAndCancelKeepsTheForm() {
        List<String> out = ParamScripts.run(NODES, null, "{\"op\": \"edit\"}, {\"set\": \"batchcount\", \"value\": \"900\"}, "
                + click(11) + ", {\"on\": \"hsbs_salaryparamtree\", \"answer\": \"Cancel\"}, " + click(11)
                + ", {\"on\": \"hsbs_salaryparamtree\", \"answer\": \"Yes\"}");
        // Each click after the edit asks once, so two prompts are counted.
        assertEquals(2, out.stream().filter(l -> l.startsWith("confirm confirm_call_save ")).count(), out.toString());
        int refocus = out.indexOf("tree treeview focus 12");
        // Cancel refocuses node 12, which is why its focus line appears more than once.
        assertTrue(refocus > 0 && out.indexOf("tree treeview focus 12") != out.lastIndexOf("tree treeview focus 12"), out.toString());
        // Only the Yes answer actually opens node 11's form, exactly once.
        assertEquals(1, out.stream().filter(l -> l.startsWith("showform hsbs_slipqueryparam")).count(), out.toString());
    }

    @Test
    void closingWithUnsavedEditsAsksFirst() {
        List<String> out = ParamScripts.run(NODES, null, "{\"op\": \"edit\"}, {\"set\": \"batchcount\", \"value\": \"900\"},"
                + " {\"on\": \"hsbs_salaryparamtree\", \"close\": true}, {\"on\": \"hsbs_salaryparamtree\", \"answer\": \"Yes\"}");
        int asked = out.indexOf("close hsbs_salaryparamtree cancelled");
        // The close is first cancelled, with the prompt printed two lines before that line.
        assertTrue(out.get(asked - 2).startsWith("confirm confirm_call_close "), out.toString());
        // After Yes, the close goes through on the very next line.
        assertEquals("close hsbs_salaryparamtree", out.get(asked + 1));
    }

    @Test
    void searchOpensTheFirstMatchingNode() {
        List<String> out = ParamScripts.run(NODES, null, "{\"on\": \"hsbs_salaryparamtree\", \"search\": \"searchap\", \"text\": \"slipq\"}");
        // The text "slipq" matches node 11, whose number and name are both slipquery, so that node
        // is clicked and its form shown.
        assertTrue(out.contains("tree treeview click 11"), out.toString());
        assertTrue(out.contains("showform hsbs_slipqueryparam status=ADDNEW params={\"id\":\"11\"}"), out.toString());
    }

    @Test
    void onlyEnabledAuditedNodesOfTheAppAreShown() {
        List<String> out = Launcher.run("{\"store\": {\"bos_devportal_bizapp\": [{\"id\": 1, \"number\": \"hsbs\"}, {\"id\": 2, \"number\": \"other\"}],"
                + " \"hsbs_salaryparamcfg\": [{\"id\": 1, \"name\": \"R1\", \"level\": 1, \"enable\": \"1\", \"status\": \"C\", \"app\": 1},"
                + " {\"id\": 2, \"name\": \"R2\", \"level\": 1, \"enable\": \"0\", \"status\": \"C\", \"app\": 1},"
                + " {\"id\": 3, \"name\": \"R3\", \"level\": 1, \"enable\": \"1\", \"status\": \"C\", \"app\": 2}]},"
                + " \"open\": {\"form\": \"hsbs_salaryparamtree\", \"app\": \"hsbs\"}}");
        // Only R1 becomes a node. R2 has enable "0", and R3 belongs to app 2 while the form opened
        // for hsbs. The node line shows a null parent before id 1.
        assertEquals(List.of("tree treeview node null/1 R1"), out.stream().filter(l -> l.startsWith("tree treeview node")).toList());
        // The content panel is hidden in this run.
        assertTrue(out.contains("visible contentpanel=false"), out.toString());
    }
}
