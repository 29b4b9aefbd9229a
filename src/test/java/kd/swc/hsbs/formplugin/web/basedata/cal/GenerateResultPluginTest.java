/*
 * Opens the generation result form directly with the parameters a batch generation passes, and
 * checks what it shows for success and for failure. On success, the title, start date, row count
 * and last period are written into the head and two HTML panels, and the failure panels are
 * hidden. On failure, the success panel is hidden and failMessages is put in as HTML.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class GenerateResultPluginTest {
    @Test
    void successShowsCountAndFirstAndLastPeriod() {
        // No store is given, so everything shown comes from params.
        List<String> out = CalPeriodTypeListTest.run("{'open': {'form': 'hsbs_generateresult', 'params': {'title': '操作成功',"
                + " 'operationResult': true, 'startDate': '2024-03-01', 'rowcount': 2,"
                + " 'firstPeriod': {'startdate': '2024-03-01', 'enddate': '2024-03-31'},"
                + " 'lastPeriod': {'startdate': '2024-04-01', 'enddate': '2024-04-30'}}}}");
        assertTrue(out.contains("text head=操作成功") && out.contains("visible failflexap,flexpanelap11=false"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("html titlehtmlap=") && l.contains(">2024-03-01</span>开始生成期间，共<")
                && l.contains(">2</span>期。")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("html lastperiodhtmlap=") && l.contains("2024-04-01~")
                && l.contains("2024-04-30")), out.toString());
    }

    @Test
    void failureShowsTheMessages() {
        List<String> out = CalPeriodTypeListTest.run("{'open': {'form': 'hsbs_generateresult', 'params': {'title': '操作失败',"
                + " 'operationResult': false, 'failMessages': '<div>2024-02-01-2024-02-29</div>'}}}");
        // failMessages is shown unchanged as the fcontent HTML.
        assertTrue(out.contains("visible successfelxap=false") && out.contains("html fcontent=<div>2024-02-01-2024-02-29</div>"),
                out.toString());
    }
}
