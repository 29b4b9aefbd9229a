/*
 * Checks the fetch-item list's extra columns and links, which come from the config linked to each
 * item through hsbs_fetchconfigitem. Rows show the config name and labels for config type,
 * dimensionality and calculationfetch. Each row's hyperlink opens its linked config, and a row
 * without one gives an error. A filter for an empty config turns into an id exclusion over the
 * link rows.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class FetchItemListTest {
    /**
     * Item 1002 has no link row. Item 1001 links to 9001 (configtype '0') and item 1003 to 7001
     * (configtype '2'). The permission row grants all orgs, and only on the plugin config entity.
     */
    private static final String STORE = "'store': {'hsbs_fetchitem': [{'id': 1001, 'number': 'FI001', 'name': 'Base pay'},"
            + " {'id': 1002, 'number': 'FI002', 'name': 'Bonus'}, {'id': 1003, 'number': 'FI003', 'name': 'Days'}],"
            + " 'hsbs_fetchconfig': [{'id': 9001, 'name': 'Pay cfg', 'dimensionality': '0', 'calculationfetch': true}],"
            + " 'hsbs_custfetchconfig': [{'id': 7001, 'name': 'Plug cfg', 'dimensionality': '1'}],"
            + " 'hsbs_fetchconfigitem': [{'id': 1, 'configtype': '0', 'fetchconfig': 9001, 'fetchitem': 1001},"
            + " {'id': 2, 'configtype': '2', 'custfetchconfig': 7001, 'fetchitem': 1003}],"
            + " 'perm_orgperm': [{'id': 1, 'user': 1, 'app': '/UHLXNRR9KPZ', 'entity': 'hsbs_custfetchconfig', 'permitem': '4715a0df000000ac', 'allorg': true}]}";

    @Test
    void rowsShowTheirConfigAndLinksOpenIt() {
        // Links are followed for rows 2, 0 and 1, with the opened form closed in between.
        List<String> out = Launcher.run("{" + STORE + ", 'open': {'form': 'hsbs_fetchitem', 'list': true},"
                + " 'steps': [{'hyperlink': 'fetchconfig', 'row': 2}, {'close': true}, {'hyperlink': 'fetchconfig', 'row': 0}, {'close': true},"
                + " {'hyperlink': 'fetchconfig', 'row': 1}]}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 0 number=FI001") && l.endsWith("fetchconfig=Pay cfg configtype=取数配置 dimensionality=核算对象 calculationfetch=是")),
                out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 2 number=FI003") && l.endsWith("fetchconfig=Plug cfg configtype=插件取数配置 dimensionality=核算任务 calculationfetch=否")),
                out.toString());
        // The plugin config opens in EDIT status and the fetch config in VIEW status.
        assertTrue(out.contains("showform hsbs_custfetchconfig status=EDIT params={}"), out.toString());
        assertTrue(out.contains("showform hsbs_fetchconfig status=VIEW params={}"), out.toString());
        // Row 1, item 1002, has no config, so following its link reports that the data no longer
        // exists.
        assertTrue(out.contains("error 数据已不存在。"), out.toString());
    }

    @Test
    void itemsWithoutAConfigAreFoundThroughTheLinkRows() {
        List<String> out = Launcher.run("{" + STORE + ", 'open': {'form': 'hsbs_fetchitem', 'list': true, 'filters': [['fetchconfig', '=', 'EMPTY']]}}");
        // The EMPTY filter excludes 1001 and 1003, the ids that have link rows, which leaves one
        // row.
        assertTrue(out.contains("filter id not in [1001, 1003]"), out.toString());
        assertTrue(out.stream().filter(l -> l.startsWith("row ")).count() == 1, out.toString());
    }
}
