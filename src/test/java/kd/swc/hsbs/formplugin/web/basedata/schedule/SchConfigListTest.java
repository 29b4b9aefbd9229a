/*
 * Opens the schedule plan configuration list and checks two things. The first is the reference
 * status worked out per row, which includes a warning for an applicable object whose entity cannot
 * be queried. The second is that disabling or unauditing a referenced configuration asks for
 * confirmation first, while an unreferenced one goes straight through.
 */
package kd.swc.hsbs.formplugin.web.basedata.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SchConfigListTest {
    /**
     * C1 and C2 use object 701, and a payrun record points at C1 through schplancfg. C3 uses
     * object 702, whose entity hsbs_nosuch cannot be queried for references.
     */
    static final String STORE = SchUseObjEditTest.store(", 'hsbs_schplancfg': ["
            + " {'id': 901, 'number': 'C1', 'useobj': 701, 'enable': '1', 'status': 'C'},"
            + " {'id': 902, 'number': 'C2', 'useobj': 701, 'enable': '1', 'status': 'C'},"
            + " {'id': 903, 'number': 'C3', 'useobj': 702, 'enable': '1', 'status': 'C'}],"
            + " 'hsas_payrun': [{'id': 9201, 'number': 'RUN1', 'schplancfg': 901}]");

    @Test
    void listShowsReferencesAndReportsABrokenApplicableObject() {
        List<String> out = SchUseObjEditTest.run("{" + STORE + ", 'open': {'form': 'hsbs_schplancfg', 'list': true}}");
        // The tip names the entity of object 702, and it comes before any row lines.
        assertTrue(out.get(1).startsWith("tip 检查到实体标识为hsbs_nosuch的适用对象配置异常，无法查询引用状态，请联系管理员。"), out.toString());
        // Only C1 is referenced by RUN1, so it alone gets refstatus 1, and C2 and C3 get 0.
        assertTrue(out.get(2).startsWith("row 0 number=C1") && out.get(2).endsWith("refstatus=1"), out.toString());
        assertTrue(out.get(3).endsWith("refstatus=0") && out.get(4).endsWith("refstatus=0"), out.toString());
    }

    @Test
    void disablingAReferencedConfigAsksFirstAnUnreferencedOneDoesNot() {
        // The steps disable row 0 and answer Yes, then unaudit row 0 and answer No, then unaudit
        // row 1, which should not ask at all.
        List<String> out = SchUseObjEditTest.run("{" + STORE + ", 'open': {'form': 'hsbs_schplancfg', 'list': true},"
                + " 'steps': [{'select': 'list', 'rows': [0]}, {'op': 'disable'}, {'answer': 'Yes'},"
                + " {'select': 'list', 'rows': [0]}, {'op': 'unaudit'}, {'answer': 'No'},"
                + " {'select': 'list', 'rows': [1]}, {'op': 'unaudit'}]}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm disable_schConfig ")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_schplancfg 901") && l.contains("enable=0")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm unaudit_schConfig ")), out.toString());
        // Answering No leaves config 901's status unsaved.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved hsbs_schplancfg 901") && l.contains("status=A")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_schplancfg 902") && l.contains("status=A")), out.toString());
        // Exactly two confirms are expected, one per action on the referenced row 0. The unaudit
        // on the unreferenced 902 asks nothing.
        assertTrue(out.stream().filter(l -> l.startsWith("confirm ")).count() == 2, out.toString());
    }
}
