/*
 * Drives the result-fetch-config list through one Launcher script and checks two results in the
 * returned output lines. Deleting the selected row 8001 succeeds even though an
 * hsbs_fetchconfigitem row still points at it. The F7 filter on the calculation-scene field is
 * limited to the orgs granted by the two perm_orgperm rows.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CalResultFetchConfigListTest {
    @Test
    void deleteIgnoresLinkRowsAndSceneFilterKeepsPermittedOrgs() {
        List<String> out = Launcher.run("{'store': {'hsbs_resultfetchconfig': [{'id': 8001, 'name': 'R1'}, {'id': 8002, 'name': 'R2'}],"
                + " 'hsbs_fetchconfigitem': [{'id': 1, 'configtype': '1', 'resultfetchconfig': 8001}],"
                + " 'hsbs_fetchconfig': [{'id': 9001, 'name': 'uses R2'}],"
                + " 'perm_orgperm': [{'id': 1, 'user': 1, 'app': '/UHMBBGZQ65X', 'entity': 'hsbs_resultfetchconfig', 'permitem': '47150e89000000ac', 'org': 100},"
                + " {'id': 2, 'user': 1, 'app': '/UHMBBGZQ65X', 'entity': 'hsbs_resultfetchconfig', 'permitem': '47150e89000000ac', 'org': 101}]},"
                + " 'open': {'form': 'hsbs_resultfetchconfig', 'list': true},"
                + " 'steps': [{'select': 'list', 'rows': [0]}, {'op': 'delete'}, {'filterf7': 'calscene.fbasedataid.name'}]}");
        assertTrue(out.contains("deleted hsbs_resultfetchconfig 8001"), out.toString());
        // Orgs 100 and 101 come from the two permission rows for user 1. Matching with startsWith
        // allows more text after the filter list.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("filterf7 calscene.fbasedataid.name filters=[org.id in [100, 101]]")), out.toString());
    }
}
