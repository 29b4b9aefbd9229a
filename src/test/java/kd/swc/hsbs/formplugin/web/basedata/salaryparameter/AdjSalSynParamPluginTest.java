/*
 * Drives the adjustment-sync parameter node through the shared tree scripts. The node stores
 * enable range "2" with one org row, and the store holds two orgs and one country. Range "2" shows
 * the enable list, and adding orgs filters out orgs already listed. Saving writes the rows back
 * and refreshes an app cache. Moving away from range "2" asks before clearing rows, and that holds
 * after an edit, after a cancel and after rows were thrown away.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.node;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.run;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.swc.hsbp.common.cache.SWCAppCache;

class AdjSalSynParamPluginTest {
    /**
     * Range "2" with org 100001 already bound to country 1000001; the saved JSON in the first test
     * must keep this row ahead of any added one.
     */
    private static final String NODE = node(91, "adjrecord_swc", "hsbs_adjsalsynparam",
            "{\"enablerange\": \"2\", \"entity\": [{\"orgId\": 100001, \"countryId\": [1000001]}]}");
    private static final String STORE = "\"bos_org\": [{\"id\": 100001, \"number\": \"O1\"}, {\"id\": 100002, \"number\": \"O2\"}],"
            + " \"bd_country\": [{\"id\": 1000001, \"number\": \"CN\"}]";
    /**
     * The exact confirm line printed when the range leaves "2"; its callback id,
     * callback_clear_entry, is what the answers reply to.
     */
    private static final String ASK = "confirm callback_clear_entry 切换启用范围，将删除启用列表数据，确认继续？";

    @Test
    void partialRangeListsOrgsAndSavingRefreshesTheCache() {
        List<String> out = run(NODE, STORE, "{\"op\": \"edit\"}, {\"op\": \"donothing_addorg\"}, {\"pick\": [100002]}, {\"op\": \"save\"}");
        assertTrue(out.contains("visible enablelist=true"), out.toString());
        // The org picker excludes 100001, which is already listed. Picking 100002 appends a row
        // with an empty country list, as the saved JSON shows.
        assertTrue(out.contains("filter id not in [100001]"), out.toString());
        assertEquals("{\"enablerange\":\"2\",\"entity\":[{\"orgId\":100001,\"countryId\":[1000001]},{\"orgId\":100002,\"countryId\":[]}]}",
                stored(out, 91));
        // Saving also puts the parameter map into the hsbs_adjrecord_param app cache under the
        // same key, so the range read back there is the saved "2".
        assertEquals("2", SWCAppCache.get("hsbs_adjrecord_param").get("hsbs_adjrecord_param", Map.class).get("enablerange"));
    }

    @Test
    void leavingThePartialRangeAsksAndNoKeepsTheRows() {
        List<String> out = run(NODE, STORE, "{\"op\": \"edit\"}, {\"set\": \"enablerange\", \"value\": \"1\"}, {\"answer\": \"No\"},"
                + " {\"set\": \"enablerange\", \"value\": \"3\"}, {\"answer\": \"Yes\"}, {\"op\": \"save\"}");
        // Both moves away from "2" ask. Answering No restores "2", which is the value line two
        // places after the first ask. The later Yes for "3" empties the entity list before the
        // save.
        assertEquals(2, out.stream().filter(ASK::equals).count(), out.toString());
        assertEquals("value enablerange=2", out.get(out.indexOf(ASK) + 2));
        assertEquals("{\"enablerange\":\"3\",\"entity\":[]}", stored(out, 91));
    }

    @Test
    void backToEditingAfterCancelStillAsksBeforeDroppingRows() {
        List<String> out = run(NODE, STORE, "{\"op\": \"edit\"}, {\"op\": \"donothing_addorg\"}, {\"pick\": [100002]},"
                + " {\"op\": \"cancel\"}, {\"answer\": \"Cancel\"}, {\"set\": \"enablerange\", \"value\": \"3\"}");
        // Answering Cancel to the cancel prompt keeps the edited form with its picked row, so the
        // later switch to "3" must still raise ASK.
        assertTrue(out.contains(ASK), out.toString());
    }

    @Test
    void rowsThrownAwayOnCancelAreNotSavedLater() {
        // Starts from range "3" with no rows, so any row in the final save could only come from
        // the picks that were discarded.
        List<String> out = run(node(91, "adjrecord_swc", "hsbs_adjsalsynparam", "{\"enablerange\": \"3\", \"entity\": []}"), STORE,
                "{\"op\": \"edit\"}, {\"set\": \"enablerange\", \"value\": \"2\"}, {\"op\": \"donothing_addorg\"}, {\"pick\": [100001, 100002]},"
                + " {\"op\": \"cancel\"}, {\"answer\": \"Yes\"}, {\"op\": \"edit\"}, {\"set\": \"enablerange\", \"value\": \"2\"}, {\"op\": \"save\"}");
        // Cancel with Yes throws the two picked rows away; re-editing and saving with range "2"
        // must store an empty list, not those rows.
        assertEquals("{\"enablerange\":\"2\",\"entity\":[]}", stored(out, 91));
    }
}
