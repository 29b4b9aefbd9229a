/*
 * Opens salary standard items on the form and checks how the fields respond. A fixed-pay change on
 * an item that standards already use asks first, and Cancel puts the old value back. An unused
 * item changes silently. Area type controls the country field, and business type controls the
 * fixed-pay field.
 */
package kd.swc.hsbs.formplugin.web.basedata.standarditem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class StandardItemEditTest {
    /**
     * Items 1001 and 1002 differ only in area type. Two standard-item rows name 1001 and none name
     * 1002, so only 1001 counts as used. The pk and steps are filled into the placeholders.
     */
    private static List<String> run(int pk, String steps) {
        return Launcher.run("""
                { "store": { "hsbs_standarditem": [ {"id": 1001, "enable": "1", "biztype": ",1,", "fixeditem": "1", "areatype": "1"},
                             {"id": 1002, "enable": "1", "biztype": ",1,", "fixeditem": "1", "areatype": "2"} ],
                             "T_HCDM_SALARYSTDITEM": [ {"FSALARYITEMID": 1001}, {"FSALARYITEMID": 1001}, {"FSALARYITEMID": 7} ] },
                  "open": { "form": "hsbs_standarditem", "pk": %d }, "steps": %s }""".formatted(pk, steps));
    }

    @Test
    void fixedPayChangeOnAnItemThatStandardsUseAsksAndCancelRestoresIt() {
        List<String> out = run(1001, "[ { \"set\": \"fixeditem\", \"value\": \"0\" }, { \"answer\": \"Cancel\" } ]");
        // Area type 1 hides country, and fixed pay is mandatory.
        assertTrue(out.contains("visible country=false") && out.contains("mustinput fixeditem=true"), out.toString());
        int confirm = out.indexOf("confirm fixed_item_confirm_call_back_id 定调薪项目的“固定薪酬”发生变化且已被薪酬标准表引用，请及时更新标准表并确认是否继续？");
        assertTrue(confirm > 0, out.toString());
        // The two lines after the confirm show the value set to 0 and then returned to 1 by
        // Cancel.
        assertEquals(List.of("value fixeditem=0", "value fixeditem=1"), out.subList(confirm + 1, confirm + 3));
        assertTrue(out.contains("form fixeditem=1"), out.toString());
    }

    @Test
    void unusedItemChangesWithoutAskingAndTypesDriveCountryAndFixedPay() {
        // 1002 is unused, so changing fixed pay asks nothing.
        List<String> out = run(1002, "[ { \"set\": \"fixeditem\", \"value\": \"0\" }, { \"set\": \"areatype\", \"value\": \"1\" },"
                + " { \"set\": \"biztype\", \"value\": \",3,\" } ]");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("confirm ")), out.toString());
        // Country turns mandatory on this area type 2 record, and it ends up empty on the form
        // after area type becomes 1.
        assertTrue(out.contains("mustinput country=true"), out.toString());
        int bizType = out.indexOf("value biztype=,3,");
        // Business type ",3," hides fixed pay, clears its value and drops the mandatory flag, in
        // that order.
        assertEquals(List.of("visible fixeditem=false", "value fixeditem=null", "mustinput fixeditem=false"), out.subList(bizType + 1, bizType + 4));
        assertTrue(out.contains("form country=null"), out.toString());
    }
}
