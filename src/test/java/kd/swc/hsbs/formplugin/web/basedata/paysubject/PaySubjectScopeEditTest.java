/*
 * Opens the dynamic hsbs_paysubjectscope dialog in EDIT or VIEW status with a paySubjectScopeMap
 * parameter, edits its filter grid, and checks the map it returns on save as well as how closing
 * behaves. run builds the script and row builds a one-row filter step whose brackets can be
 * balanced or not.
 */
package kd.swc.hsbs.formplugin.web.basedata.paysubject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class PaySubjectScopeEditTest {
    /**
     * salaryItems is raw JSON put into the parameters; the other lists start empty and
     * filterGridData starts as "".
     */
    private static List<String> run(String status, String salaryItems, String steps) {
        return Launcher.run("{\"store\": {\"hsbs_salaryitem\": [{\"id\": 11, \"number\": \"SI011\"}]}, \"open\": {\"form\": \"hsbs_paysubjectscope\","
                + " \"dynamic\": true, \"status\": \"" + status + "\", \"params\": {\"paySubjectScopeMap\": {\"filterGridData\": \"\", \"salaryItem\": "
                + salaryItems + ", \"payMethod\": [], \"currency\": [], \"bankPurpose\": []}}}, \"steps\": [" + steps + "]}");
    }

    /**
     * One "not in" condition on adminorg.name; left and right set its brackets, for example "(("
     * with ")" leaves a bracket open.
     */
    private static String row(String left, String right) {
        return "{\"filter\": \"filtergridap\", \"rows\": [{\"fieldName\": \"adminorg.name\", \"compareType\": \"not in\", \"value\": [\"A\"],"
                + " \"leftBracket\": \"" + left + "\", \"rightBracket\": \"" + right + "\"}]}";
    }

    @Test
    void advancedItemsOpenTheSectionAndAValidScopeIsReturned() {
        // Salary item 11 opens the advanced section, so unchecking checkcfg is refused; the
        // balanced row then saves and returns the map.
        List<String> out = run("EDIT", "[11]", "{\"set\": \"checkcfg\", \"value\": false}, " + row("(", ")") + ", {\"op\": \"donothing_save\"}, {\"close\": true}");
        assertTrue(out.contains("visible advancedconfig=true") && out.contains("visible btnback=false"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("filtercolumns filtergridap hsas_payaccountpersonquery [payrollgroup.name(薪资核算组) [in, not in],")), out.toString());
        // The line after the error puts checkcfg back to true.
        assertEquals("value checkcfg=true", out.get(out.indexOf("error 高级配置为空时可收起。") + 1));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("return {\"paySubjectScopeMap\":{\"filterGridData\":\"{\\\"filterRow\\\":[{")
                && l.contains("\"salaryItem\":[11]")), out.toString());
        // Positional: the close must be the seventh line from the end.
        assertEquals("close hsbs_paysubjectscope", out.get(out.size() - 7));
    }

    @Test
    void emptyOrUnbalancedScopesAreRefusedAndClosingAsksFirst() {
        // Saves with no scope, with "((" against ")", and with "" against ")", then closes and
        // answers Yes.
        List<String> out = run("EDIT", "[]", "{\"op\": \"donothing_save\"}, " + row("((", ")") + ", {\"op\": \"donothing_save\"}, "
                + row("", ")") + ", {\"op\": \"donothing_save\"}, {\"close\": true}, {\"answer\": \"Yes\"}");
        assertEquals("op donothing_save cancelled", out.get(out.indexOf("error 请先维护适用范围。") + 1));
        // Both unbalanced rows give the same bracket error, once each.
        assertEquals(2, out.stream().filter(l -> l.equals("error 检测到适用人员范围-条件设置括号不完整，将导致参数识别失败，请调整。")).count(), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm confirm_save 若您有更改内容")), out.toString());
        assertTrue(out.contains("close hsbs_paysubjectscope"), out.toString());
    }

    @Test
    void viewedScopeClosesWithoutAsking() {
        // In VIEW status no btnback line is printed, and closing asks nothing.
        List<String> out = run("VIEW", "[]", "{\"close\": true}");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("visible btnback")), out.toString());
        assertTrue(out.contains("close hsbs_paysubjectscope") && out.stream().noneMatch(l -> l.startsWith("confirm ")), out.toString());
    }
}
