/*
 * Tests the hsbs_paysubject edit form against a seeded store: a parameter needing a legal entity,
 * two fund orgs and one non-fund org, two legal entities with 501 already used, and hrcs_prompt
 * texts. The tests cover default payment rows and their scope column, cashier mode clearing rows
 * and limiting fund orgs, the scope dialog writing back into a row, and prompts that are missing.
 */
package kd.swc.hsbs.formplugin.web.basedata.paysubject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class PaySubjectEditTest {
    /**
     * Format string: the %s sits inside the hrcs_prompt array, so any extra prompt text must begin
     * with a comma.
     */
    private static final String STORE = "\"store\": {\"hsbs_salaryparamcfg\": [{\"id\": 1, \"number\": \"paysubject\", \"paramdata\": {\"needlaw\": true}}],"
            + " \"bos_org\": [{\"id\": 301, \"number\": \"F301\", \"enable\": \"1\", \"status\": \"C\", \"fisbankroll\": true},"
            + " {\"id\": 302, \"number\": \"F302\", \"enable\": \"1\", \"status\": \"C\", \"fisbankroll\": true},"
            + " {\"id\": 303, \"number\": \"O303\", \"enable\": \"1\", \"status\": \"C\", \"fisbankroll\": false}],"
            + " \"hbss_lawentity\": [{\"id\": 501, \"number\": \"L501\"}, {\"id\": 502, \"number\": \"L502\"}],"
            + " \"hsbs_paysubject\": [{\"id\": 1, \"number\": \"PS001\", \"boid\": 1, \"iscurrentversion\": \"0\", \"datastatus\": \"1\","
            + " \"lawentity\": 501, \"bsed\": \"2023-01-01\", \"bsled\": \"2999-12-31\"}],"
            + " \"hrcs_prompt\": [{\"id\": 1, \"formid\": \"hsbs_paysubject\", \"controlkey\": \"payorgentlab\", \"content\": \"pay rows\"}%s]}";
    /**
     * Adds the prompt for cashintergration; passing "" leaves only the payorgentlab prompt.
     */
    private static final String CASH_TIP = ", {\"id\": 2, \"formid\": \"hsbs_paysubject\", \"controlkey\": \"cashintergration\", \"content\": \"cashier\"}";

    /**
     * steps is the body of the steps array without its brackets.
     */
    private static List<String> run(String prompts, String steps) {
        return Launcher.run("{" + String.format(STORE, prompts) + ", \"open\": {\"form\": \"hsbs_paysubject\"}, \"steps\": [" + steps + "]}");
    }

    @Test
    void newSubjectHasOneDefaultPaymentRowAndAReplacedDefaultAsksFirst() {
        // Adds two rows and makes row 1 the default twice, first answering No and then Yes to the
        // replace prompt.
        List<String> out = run(CASH_TIP, "{\"op\": \"donothing_addagentpayorg\"}, {\"op\": \"donothing_addagentpayorg\"},"
                + " {\"select\": \"payorgent\", \"rows\": [1]}, {\"set\": \"isdefault\", \"row\": 1, \"value\": true}, {\"answer\": \"No\"},"
                + " {\"set\": \"isdefault\", \"row\": 1, \"value\": true}, {\"answer\": \"Yes\"}");
        assertTrue(out.contains("mustinput lawentity=true"), out.toString());
        assertTrue(out.contains("text payorgentlab=pay rows") && out.contains("tips cashintergration=cashier"), out.toString());
        // Before the switch, row 1 offers the scope operation, while the default row does not.
        assertTrue(out.contains("opcolumn payorgent[1].scopeoperation=[donothing_setscope]"), out.toString());
        String ask = "confirm setDefaultOrg 每个支付主体只能设置一个默认付款账号，确认替换现有的默认付款账号？";
        // Answering No puts row 1's isdefault back to false at once.
        assertEquals("value payorgent[1].isdefault=false", out.get(out.indexOf(ask) + 1));
        // Answering Yes moves the default to row 1, and the scope operation moves with it: row 0
        // gains donothing_setscope and row 1 loses it.
        assertEquals(List.of("value payorgent[1].isdefault=true", "value payorgent[0].isdefault=false",
                "opcolumn payorgent[0].scopeoperation=[donothing_setscope]", "opcolumn payorgent[1].scopeoperation=[]"),
                out.subList(out.lastIndexOf(ask) + 1, out.lastIndexOf(ask) + 5));
    }

    @Test
    void cashierModeClearsRowsAndOffersOnlyUnusedFundOrgs() {
        // Switching cashintergration to 1 clears the rows after Yes; then row 0 gets 302, the law
        // entity changes and an empty row is added before saving.
        List<String> out = run(CASH_TIP, "{\"op\": \"donothing_addagentpayorg\"}, {\"set\": \"cashintergration\", \"value\": \"1\"},"
                + " {\"answer\": \"Yes\"}, {\"op\": \"donothing_addagentpayorg\"}, {\"f7\": \"agentpayorg\", \"row\": 0}, {\"pick\": [302]},"
                + " {\"f7\": \"agentpayorg\", \"row\": 0}, {\"close\": true}, {\"set\": \"lawentity\", \"value\": 502}, {\"op\": \"donothing_addagentpayorg\"}, {\"op\": \"save\"}");
        // The row added last has no agentpayorg, which is required in cashier mode.
        assertTrue(out.contains("op save failed: payorgent[1].agentpayorg must be filled in"), out.toString());
        assertTrue(out.contains("confirm call_back_cash 变更对接出纳系统，将清空付款信息，确认继续变更？"), out.toString());
        assertTrue(out.contains("mustinput payorgent.agentpayorg=true") && out.contains("clear payorgent"), out.toString());
        // Exactly two F7 filters appear, in order: first both fund orgs, then only 301 once 302 is
        // in use; 303 is never offered because it is not a fund org.
        assertEquals(List.of("filter id in [301, 302]", "filter id in [301]"), out.stream().filter(l -> l.startsWith("filter")).toList());
    }

    @Test
    void scopeOfARowComesBackFromTheScopeDialogAndUsedLegalEntitiesAreNotOffered() {
        // The scope dialog opens for the selected row 0, takes one filter row and salary item 11,
        // saves, closes, and the lawentity F7 follows.
        List<String> out = run(CASH_TIP, "{\"set\": \"bsed\", \"value\": \"2024-01-01\"}, {\"op\": \"donothing_addagentpayorg\"},"
                + " {\"select\": \"payorgent\", \"rows\": [0]}, {\"op\": \"donothing_setscope\"},"
                + " {\"filter\": \"filtergridap\", \"rows\": [{\"fieldName\": \"payrollgroup.name\", \"compareType\": \"in\", \"value\": [\"G1\"]}]},"
                + " {\"set\": \"salaryitem\", \"value\": [11]}, {\"op\": \"donothing_save\"}, {\"close\": true}, {\"f7\": \"lawentity\"}");
        // The dialog's salary items and filter come back into row 0's fields.
        assertTrue(out.contains("value payorgent[0].salaryitemmul=[11]"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("value payorgent[0].applicationscope={\"filterRow\":[{")), out.toString());
        // 501 is already used by PS001, so the lawentity F7 leaves it out.
        assertTrue(out.contains("filter id not in [501]"), out.toString());
    }

    @Test
    void cashierTipIsEmptyWithoutItsOwnPrompt() {
        // No extra prompt and no steps: the cashier tip is still shown, with empty text.
        List<String> out = run("", "");
        assertTrue(out.contains("tips cashintergration="), out.toString());
    }
}
