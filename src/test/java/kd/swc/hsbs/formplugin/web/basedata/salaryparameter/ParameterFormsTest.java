/*
 * Runs each flat parameter form as a single leaf node under the tree and checks what one edit,
 * cancel or save leaves behind. Results are read from three places. The out lines give visibility,
 * values, prompts and tips. The node record's paramdata comes through stored. The app cache is
 * checked for the forms that publish one on save. Cancel tests read the value line just after
 * updateview to see the stored value reloaded. A null from stored means the run printed no record
 * line for that node, so nothing was written.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.click;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.node;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.run;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.swc.hsbp.common.cache.SWCAppCache;

/** The flat parameter forms embedded in the tree: load, edit, cancel and save back to the parameter node. */
class ParameterFormsTest {
    /**
     * True when any prompt was raised. Cancelling an unchanged form must raise none.
     */
    private static boolean confirms(List<String> out) {
        return out.stream().anyMatch(l -> l.startsWith("confirm "));
    }

    @Test
    void singleParamFormShowsHelpTextsAndSavesItsFields() {
        List<String> out = run(node(15, "colla", "hsbs_collamanageroleparam", "{\"collarole\": \"2\"}"), null,
                "{\"op\": \"edit\"}, {\"set\": \"collarole\", \"value\": \"1\"}, {\"op\": \"save\"}");
        // Loading sets a help text on labelap3; only the line's presence is checked, not its
        // wording.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("text labelap3=")), out.toString());
        assertEquals("{\"collarole\":\"1\"}", stored(out, 15));
        // Three lines after the save succeeds, baredit is made visible again.
        assertEquals("visible baredit=true", out.get(out.indexOf("op save ok") + 3));
    }

    @Test
    void singleParamFormsOpenCleanSoCancelAsksOnlyAfterAChange() {
        String taxUnit = node(16, "taxunit", "hsbs_candsetsalparam", "{\"autocreate\": \"1\"}");
        // Edit then cancel with no change must not ask, so loading the stored values must not
        // count as a change.
        assertFalse(confirms(run(taxUnit, null, "{\"op\": \"edit\"}, {\"op\": \"cancel\"}")));
        List<String> out = run(taxUnit, null, "{\"op\": \"edit\"}, {\"set\": \"autocreate\", \"value\": \"2\"},"
                + " {\"op\": \"cancel\"}, {\"answer\": \"Yes\"}");
        assertTrue(out.contains("confirm confirm_cancel 检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。"), out.toString());
        // Yes discards the change: after updateview the field is back to the stored "1", and no
        // record line is printed.
        assertEquals("value autocreate=1", out.get(out.indexOf("updateview") + 1));
        assertNull(stored(out, 16));
    }

    @Test
    void paySubjectParamSavesTheLegalEntityRule() {
        List<String> out = run(node(21, "paysubject", "hsbs_paysubjectparam", "{\"needlaw\": true}"), null,
                "{\"op\": \"edit\"}, {\"set\": \"needlaw\", \"value\": false}, {\"op\": \"cancel\"}, {\"answer\": \"Cancel\"},"
                        + " {\"op\": \"save\"}");
        // The true line comes from loading. Answering Cancel to the cancel prompt keeps the edit,
        // so the later save still stores false.
        assertTrue(out.contains("value needlaw=true"), out.toString());
        assertTrue(out.contains("success 保存成功。"), out.toString());
        assertEquals("{\"needlaw\":false}", stored(out, 21));
    }

    @Test
    void bankCardSaveRefreshesTheBankCardCache() {
        List<String> out = run(node(11, "perbankcard_swc", "hsbs_perbankcardparam", "{\"needaudit\": true, \"needupdateset\": false}"),
                null, "{\"op\": \"edit\"}, {\"set\": \"needupdateset\", \"value\": true}, {\"op\": \"save\"}");
        assertEquals("{\"needaudit\":true,\"needupdateset\":true}", stored(out, 11));
        // The saved map is mirrored into the hsbs_perbankcard_param cache, with the changed flag
        // now TRUE.
        assertEquals(Boolean.TRUE, SWCAppCache.get("hsbs_perbankcard_param").get("hsbs_perbankcard_param", Map.class).get("needupdateset"));
    }

    @Test
    void batchParametersKeepTheirStoredKeysAndAnEmptyNodeOpensBlank() {
        List<String> out = run(node(12, "calbatch", "hsbs_calbatchparam", "{\"threadDealCount\": \"8\", \"batchCount\": \"500\"}"), null,
                "{\"op\": \"edit\"}, {\"set\": \"threaddealcount\", \"value\": \"4\"}, {\"op\": \"save\"}");
        // The stored keys are camel case (threadDealCount) while the field is threaddealcount. The
        // save writes back under the stored key and leaves batchCount as it was.
        assertEquals("{\"threadDealCount\":\"4\",\"batchCount\":\"500\"}", stored(out, 12));
        // An edit on the empty node still asks before another node opens.
        out = run(node(11, "slipquery", "hsbs_slipqueryparam", null) + ", " + node(12, "calbatch", "hsbs_calbatchparam", null), null,
                "{\"op\": \"edit\"}, {\"set\": \"threaddealcount\", \"value\": \"4\"}, " + click(11));
        // Node 12 is listed last, so it opens first. With no paramdata, its field loads as null.
        assertTrue(out.contains("value threaddealcount=null"), out.toString());
        // Clicking node 11 after the edit must raise the save prompt rather than switch at once.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm confirm_call_save ")), out.toString());
    }

    @Test
    void costSwitchLoadsFromItsStoredKeyAndCancelReloadsIt() {
        List<String> out = run(node(13, "cost", "hsbs_enablecostparam", "{\"enableCost\": true}"), null,
                "{\"op\": \"edit\"}, {\"set\": \"isenablecostradio\", \"value\": false}, {\"op\": \"cancel\"}, {\"answer\": \"Yes\"}");
        assertTrue(out.contains("confirm confirm_costparam_save 检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。"), out.toString());
        // The field is isenablecostradio but the stored key is enableCost. Cancel with Yes reloads
        // true from that key.
        assertEquals("value isenablecostradio=true", out.get(out.indexOf("updateview") + 1));
    }

    @Test
    void financeSaveRefreshesTheFinanceCache() {
        List<String> out = run(node(14, "finance_swc", "hsbs_financeparam", "{\"enablefinance\": false}"), null,
                "{\"op\": \"edit\"}, {\"set\": \"enablefinance\", \"value\": true}, {\"op\": \"save\"}");
        assertTrue(out.contains("success 保存成功。"), out.toString());
        // Saving publishes the map into the hsbs_finance_param cache, where the flag reads TRUE.
        assertEquals(Boolean.TRUE, SWCAppCache.get("hsbs_finance_param").get("hsbs_finance_param", Map.class).get("enablefinance"));
    }

    @Test
    void customPayslipQueryRangeNeedsANumber() {
        List<String> out = run(node(17, "slipquery", "hsbs_slipqueryparam", "{\"querydaterange\": \"1\"}"), null,
                "{\"op\": \"edit\"}, {\"set\": \"querydaterange\", \"value\": \"4\"}, {\"op\": \"save\"},"
                        + " {\"set\": \"querynum\", \"value\": 6}, {\"op\": \"save\"}");
        // Range "4" shows the custom query panel and defaults the unit querydate to "Y".
        assertTrue(out.contains("visible customqueryflex=true"), out.toString());
        assertTrue(out.contains("value querydate=Y"), out.toString());
        // The first save, made without querynum, is stopped by a tip and reported cancelled on the
        // next line.
        assertEquals("op save cancelled", out.get(out.indexOf("tip 自定义查询范围不能为空。") + 1));
        // The second save, with querynum 6, stores the range, the number and the defaulted unit
        // together.
        assertEquals("{\"querydaterange\":\"4\",\"querynum\":6,\"querydate\":\"Y\"}", stored(out, 17));
    }

    @Test
    void storedPayslipQueryUnitIsKept() {
        List<String> out = run(node(17, "slipquery", "hsbs_slipqueryparam", "{\"querydaterange\": \"4\", \"querynum\": 18, \"querydate\": \"M\"}"),
                null, "{\"op\": \"edit\"}, {\"op\": \"save\"}");
        // A stored unit "M" with number 18 must survive open and save unchanged, not fall back to
        // the "Y" default.
        assertEquals("{\"querydaterange\":\"4\",\"querynum\":18,\"querydate\":\"M\"}", stored(out, 17));
    }
}
