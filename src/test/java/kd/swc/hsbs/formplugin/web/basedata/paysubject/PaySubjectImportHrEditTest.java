/*
 * Imports hsbs_paysubject rows into a store holding org 100, fund org 301, non-fund org 999, two
 * countries, PS001 with status C and PS002 with status B. The first test checks what is saved and
 * how reference texts map to ids; the second checks the validator's refusals, row by row.
 */
package kd.swc.hsbs.formplugin.web.basedata.paysubject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class PaySubjectImportHrEditTest {
    /**
     * PS001 and PS002 both use country 7 and ctrlstrategy 5, so imported rows are compared against
     * these.
     */
    private static final String STORE = "\"store\": {\"bos_org\": [{\"id\": 100, \"number\": \"ORG100\"},"
            + " {\"id\": 301, \"number\": \"F301\", \"enable\": \"1\", \"status\": \"C\", \"fisbankroll\": true},"
            + " {\"id\": 999, \"number\": \"O999\", \"enable\": \"1\", \"status\": \"C\", \"fisbankroll\": false}],"
            + " \"bd_country\": [{\"id\": 7, \"number\": \"CN\"}, {\"id\": 8, \"number\": \"SG\"}],"
            + " \"hsbs_paysubject\": [{\"id\": 1, \"number\": \"PS001\", \"status\": \"C\", \"createorg\": 100, \"country\": 7, \"ctrlstrategy\": \"5\"},"
            + " {\"id\": 2, \"number\": \"PS002\", \"status\": \"B\", \"createorg\": 100, \"country\": 7, \"ctrlstrategy\": \"5\"}]}";

    /**
     * Builds one import row; more is either empty or begins with a comma and adds further fields.
     */
    private static String bill(String number, String country, String more) {
        return "{\"number\": \"" + number + "\", \"name\": \"n\", \"createorg\": \"ORG100\", \"country\": \"" + country
                + "\", \"ctrlstrategy\": \"全局共享\"" + more + "}";
    }

    @Test
    void importSavesValidSubjectsWithFundOrgsOnly() {
        // PS001 matches its stored record, PS004 adds F301 and O999 as fund orgs, and PS005 adds
        // only F301.
        List<String> out = Launcher.run("{" + STORE + ", \"import\": {\"form\": \"hsbs_paysubject\", \"rows\": ["
                + bill("PS001", "CN", "") + ", " + bill("PS004", "CN", ", \"cashintergration\": \"标准出纳系统\","
                + " \"payorgent\": [{\"agentpayorg\": \"F301\"}, {\"agentpayorg\": \"O999\"}]") + ", "
                + bill("PS005", "CN", ", \"cashintergration\": \"标准出纳系统\", \"payorgent\": [{\"agentpayorg\": \"F301\"}]") + "]}}");
        assertTrue(out.contains("enable selectmodelview=false"), out.toString());
        assertTrue(out.contains("refbd agentpayorg bos_org: 301(F301)"), out.toString());
        // O999 exists in bos_org, but its fisbankroll is false, and the lookup still reports no
        // record with that number.
        assertTrue(out.contains("failed row 3: \"agentpayorg\": no record numbered \"O999\""), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_paysubject 1 {id=1, number=PS001, name=n,")), out.toString());
        // The text values are saved as codes: ctrlstrategy 5, cashintergration 1 and agentpayorg
        // 301.
        assertTrue(out.stream().anyMatch(l -> l.contains("number=PS005") && l.contains("ctrlstrategy=5, cashintergration=1")
                && l.contains("agentpayorg=301")), out.toString());
        // Third line from the end is the summary: PS001 and PS005 are saved and PS004 fails.
        assertEquals("import hsbs_paysubject saved=2 failed=1", out.get(out.size() - 3));
    }

    @Test
    void validatorRefusesSubmittedLockedFieldAndPaymentFieldMistakes() {
        // Five rows, each hitting one rule: PS001 with a different country, PS002 stored as B, an
        // account with no cashier system, an account under a cashier system with no fund org, and
        // PS001 with no country.
        List<String> out = Launcher.run("{" + STORE + ", \"import\": {\"form\": \"hsbs_paysubject\", \"rows\": ["
                + bill("PS001", "SG", "") + ", " + bill("PS002", "CN", "") + ", "
                + bill("PS003", "CN", ", \"cashintergration\": \"\", \"payorgent\": [{\"agentpayaccount\": \"6222\"}]") + ", "
                + bill("PS006", "CN", ", \"cashintergration\": \"标准出纳系统\", \"payorgent\": [{\"agentpayaccount\": \"6222\"}]") + ", "
                + bill("PS001", "", "") + "]}}");
        assertTrue(out.contains("failed row 1: 创建组织、编码、国家/地区、对接出纳系统、控制策略不允许变更，需与被更新数据保持一致，请调整确认。"), out.toString());
        assertTrue(out.contains("failed row 2: 无法更新已提交的数据。"), out.toString());
        assertTrue(out.contains("failed row 3: 当对接出纳系统为空时，付款账号及付款银行需同时维护，请确认。"), out.toString());
        // The fourth row fails twice with the fund-org message.
        assertEquals(2, out.stream().filter(l -> l.startsWith("failed row 4: ") && l.contains("需填写“付款资金组织”")).count(), out.toString());
        assertTrue(out.contains("failed row 5: 数据校验异常，请检查该行数据。"), out.toString());
        // Every row fails, so nothing is saved.
        assertTrue(out.contains("import hsbs_paysubject saved=0 failed=5"), out.toString());
    }
}
