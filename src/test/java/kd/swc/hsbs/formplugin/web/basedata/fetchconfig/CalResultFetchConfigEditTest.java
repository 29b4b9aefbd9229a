/*
 * Drives the result fetch configuration form, which maps calculation items to fetch items with a
 * handling strategy, and checks its field rules and save. run puts a store fragment inside the
 * store object, opens the form and runs the given steps. STORE gives one amount data type, one
 * support item and one fetch item. The tests extend it by string replacement and appending: for a
 * chain of fetch configs, for a country's date items, and for a user's org permission.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CalResultFetchConfigEditTest {
    /**
     * Both items use data type 1010, whose amount storage appears as BigDecimal on the match row.
     */
    private static final String STORE = "'hsbs_datatype': [{'id': 1010, 'number': 'amt', 'storagetype': 'amount'}],"
            + " 'hsbs_supportitem': [{'id': 601, 'number': 'SP001', 'name': 'Support days', 'uniquecode': 'SP001', 'datatype': 1010, 'enable': '1', 'status': 'C'}],"
            + " 'hsbs_fetchitem': [{'id': 1001, 'number': 'FI001', 'name': 'Base pay', 'uniquecode': 'FI001', 'datatype': 1010, 'enable': '1', 'status': 'C'}]";

    /**
     * store must be the inner members of the store object and steps a comma-separated list of
     * steps, both in single-quoted JSON.
     */
    private static List<String> run(String store, String steps) {
        return Launcher.run("{'store': {" + store + "}, 'open': {'form': 'hsbs_resultfetchconfig'}, 'steps': [" + steps + "]}");
    }

    @Test
    void mapsACalculationItemToAFetchItemWithAStrategy() {
        // A previous-period count of 13 is rejected both on entry and on save. A match row is then
        // added, and picking an element before choosing the item type is refused. Type 2 picks
        // support item 601, the strategy dialog is confirmed, and fetch item 1001 is chosen before
        // the named config is saved.
        List<String> out = run(STORE, "{'set': 'preperiodcount', 'value': 13}, {'op': 'save'}, {'set': 'preperiodcount', 'value': 3},"
                + " {'op': 'addmatchentry'}, {'select': 'calitemmatchentry', 'rows': [0]}, {'click': 'matchcalitem'},"
                + " {'set': 'itemtype', 'row': 0, 'value': '2'}, {'click': 'matchcalitem'}, {'pick': [601]},"
                + " {'click': 'strategy'}, {'click': 'btnok'}, {'f7': 'matchfetchitem', 'row': 0}, {'pick': [1001]},"
                + " {'set': 'name', 'value': 'R1'}, {'op': 'save'}");
        // Both tips follow the value line for 13: one comes from setting it, the other from the
        // save.
        assertEquals(List.of("tip 前序期间个数只能是1-12。", "tip 前序期间个数只能是1-12。"),
                out.subList(out.indexOf("value preperiodcount=13") + 1, out.indexOf("value preperiodcount=13") + 3));
        assertTrue(out.contains("error 请选择项目类型，再选择计算元素。"), out.toString());
        // The fetch item cell is first locked along with the data type and strategy, and only
        // unlocked later in the run.
        assertTrue(out.indexOf("enable matchfetchitem[0]=true") > out.indexOf("enable itemdatatype,matchfetchitem,handlestrategy[0]=false"), out.toString());
        assertTrue(out.containsAll(List.of("value calitemmatchentry[0].matchcalitem=Support days", "value calitemmatchentry[0].itemdatatype=BigDecimal",
                "value calitemmatchentry[0].strategy=求和", "value calitemmatchentry[0].handlestrategy=0")), out.toString());
        String saved = out.stream().filter(l -> l.startsWith("saved hsbs_resultfetchconfig")).findFirst().orElse("");
        assertTrue(saved.contains("preperiodcount=3") && saved.contains("supportitementry=601") && saved.contains("matchfetchitem=1001"), saved);
    }

    @Test
    void deepFetchItemChainHoldsTheSaveUntilConfirmed() {
        // Adds fetch items 1002 to 1007 so that fetch configs can chain from 1001 through I2 up to
        // I7.
        StringBuilder store = new StringBuilder(STORE.replace("'status': 'C'}]", "'status': 'C'}, {'id': 1002, 'name': 'I2', 'uniquecode': 'I2'},"
                + " {'id': 1003, 'name': 'I3', 'uniquecode': 'I3'}, {'id': 1004, 'name': 'I4', 'uniquecode': 'I4'}, {'id': 1005, 'name': 'I5', 'uniquecode': 'I5'},"
                + " {'id': 1006, 'name': 'I6', 'uniquecode': 'I6'}, {'id': 1007, 'name': 'I7', 'uniquecode': 'I7'}]"));
        store.append(", 'hsbs_fetchconfig': [");
        // For i from 1 to 6 this builds configs 9001 to 9006, each related to item I(i+1), so
        // config 9006 points at I7.
        for (int i = 1; i <= 6; i++) {
            store.append(i > 1 ? ", " : "").append("{'id': ").append(9000 + i).append(", 'name': 'C").append(i)
                    .append("', 'relationentity': [{'valuetype': '4', 'comparevalue': 'I").append(i + 1).append("'}]}");
        }
        store.append("], 'hsbs_fetchconfigitem': [{'id': 1, 'configtype': '0', 'fetchconfig': 9001, 'fetchitem': 1001}");
        // Links configs 9002 to 9006 to fetch items 1002 to 1006, as 9001 is linked to 1001 above.
        // Item 1001 thus leads through six configs, past the five levels named in the confirm.
        for (int i = 2; i <= 6; i++) {
            store.append(", {'id': ").append(i).append(", 'configtype': '0', 'fetchconfig': ").append(9000 + i).append(", 'fetchitem': ").append(1000 + i).append('}');
        }
        store.append(']');
        // The first save hits the depth confirm, and answering Yes runs it again, only for the
        // count of 13 to stop it. With 3 the second save passes the confirm and succeeds.
        List<String> out = run(store.toString(), "{'set': 'preperiodcount', 'value': 13}, {'op': 'addmatchentry'}, {'select': 'calitemmatchentry', 'rows': [0]},"
                + " {'set': 'itemtype', 'row': 0, 'value': '4'}, {'click': 'matchcalitem'}, {'pick': [1001]}, {'op': 'save'}, {'answer': 'Yes'},"
                + " {'set': 'preperiodcount', 'value': 3}, {'op': 'save'}, {'answer': 'Yes'}");
        int confirm = out.indexOf("confirm fetch_too_many_notify 取数项目依赖层次将超过5层，可能增大计算框架复杂度以及计算性能损耗，确认继续？");
        assertEquals("op save cancelled", out.get(confirm + 1));
        // After Yes the rerun save stops on the count of 13, so nothing with 13 is ever saved.
        assertEquals(List.of("tip 前序期间个数只能是1-12。", "op save cancelled"), out.subList(confirm + 2, confirm + 4));
        assertTrue(out.subList(confirm, out.size()).contains("op save ok"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("saved ") && l.contains("preperiodcount=13")), out.toString());
    }

    @Test
    void startAndEndItemsArePickedFromRelatedDateFetchItems() {
        // Adds a date data type 1050 and two date fetch items for country 7, both linked to fetch
        // config 9001 with dimensionality 1.
        String store = STORE.replace("'amount'}]", "'amount'}, {'id': 1050, 'storagetype': 'date'}]").replace("'status': 'C'}]",
                "'status': 'C'}, {'id': 1101, 'name': 'Period start', 'uniquecode': 'FR_START', 'datatype': 1050, 'country': 7, 'enable': '1'},"
                + " {'id': 1102, 'name': 'Period end', 'uniquecode': 'FR_END', 'datatype': 1050, 'country': 7, 'enable': '1'}]")
                + ", 'bd_country': [{'id': 7, 'number': 'CN'}], 'hsbs_fetchconfig': [{'id': 9001, 'dimensionality': '1'}], 'hsbs_fetchconfigitem':"
                + " [{'id': 1, 'fetchconfig': 9001, 'fetchitem': 1101}, {'id': 2, 'fetchconfig': 9001, 'fetchitem': 1102}]";
        // Area type 2, country 7 and the date match settings lead the start and end pickers to a
        // filter on the unique codes FR_START and FR_END.
        List<String> out = run(store, "{'set': 'areatype', 'value': '2'}, {'set': 'country', 'value': 7}, {'set': 'datematchmethod', 'value': '2'},"
                + " {'set': 'datematch', 'value': '1'}, {'f7': 'startitem'}, {'pick': [1101]}, {'f7': 'enditem'}, {'pick': [1102]},"
                + " {'op': 'addmatchentry'}, {'select': 'calitemmatchentry', 'rows': [0]}, {'set': 'itemtype', 'row': 0, 'value': '2'},"
                + " {'click': 'matchcalitem'}, {'pick': [601]}, {'set': 'name', 'value': 'R1'}, {'op': 'save'}");
        assertTrue(out.contains("filter uniquecode in [FR_START, FR_END]"), out.toString());
        String saved = out.stream().filter(l -> l.startsWith("saved hsbs_resultfetchconfig")).findFirst().orElse("");
        // The saved record holds both the names and the unique codes of the picked start and end
        // items.
        assertTrue(saved.contains("startitem=Period start, startitemcode=FR_START, enditem=Period end, enditemcode=FR_END"), out.toString());
    }

    @Test
    void sceneListOffersTheScenesOfTheUsersOrgs() {
        // User 7 has org permission on org 100 only, so the scene picker is filtered to that org
        // and lists Scene A but not Scene B. With scene limit 2, saving before a scene is picked
        // fails on the required calscene.
        List<String> out = Launcher.run("{'user': 7, 'store': {'bos_org': [{'id': 100}, {'id': 200}], 'perm_orgperm': [{'id': 1, 'user': 7, 'app': '/UHMBBGZQ65X',"
                + " 'entity': 'hsbs_resultfetchconfig', 'permitem': '47150e89000000ac', 'org': 100}], 'hsbs_calscene': [{'id': 11,"
                + " 'name': 'Scene A', 'org': 100}, {'id': 12, 'name': 'Scene B', 'org': 200}], " + STORE + "}, 'open': {'form': 'hsbs_resultfetchconfig'},"
                + " 'steps': [{'set': 'scenelimit', 'value': '2'}, {'set': 'preperiodcount', 'value': 3}, {'op': 'addmatchentry'},"
                + " {'set': 'itemtype', 'row': 0, 'value': '2'}, {'click': 'matchcalitem'}, {'pick': [601]}, {'op': 'save'}, {'f7': 'calscene'}, {'pick': [11]}]}");
        assertTrue(out.contains("op save failed: calscene must be filled in"), out.toString());
        assertTrue(out.contains("filter org.id in [100]") && out.contains("value calscene=[11]"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("Scene B")), out.toString());
    }
}
