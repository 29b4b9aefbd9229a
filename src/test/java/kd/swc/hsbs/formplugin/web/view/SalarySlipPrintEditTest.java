/*
 * Drives the print-setting edit form through scripted steps against an in-memory store and checks
 * its output lines. Each test opens hsbs_salslipprint, either new or as record 801, then replays
 * picks, field sets, confirm answers and a save. Lines come back in event order, so some
 * assertions read the line just after a confirm.
 */
package kd.swc.hsbs.formplugin.web.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalarySlipPrintEditTest {
    /**
     * Of the three template registrations only id 1 is both enabled and for hsas_calperson, which
     * is why the picker is expected to offer PT01 alone; record 801 starts with country 7 and one
     * layout row holding item 3001.
     */
    private static final String STORE = """
        "store": {
          "bd_country": [{"id": 7, "number": "CN"}, {"id": 8, "number": "HK"}],
          "bos_printtpl": [{"id": "PT01", "number": "PT01"}, {"id": "PT02", "number": "PT02"}, {"id": "PT03", "number": "PT03"}],
          "bos_manageprinttpl": [{"id": 1, "billformid": "hsas_calperson", "enable": "1", "printtplid": "PT01"},
                                 {"id": 2, "billformid": "hsas_calperson", "enable": "0", "printtplid": "PT02"},
                                 {"id": 3, "billformid": "hsas_other", "enable": "1", "printtplid": "PT03"}],
          "hsbs_salslipprint": [{"id": 801, "number": "P01", "country": 7, "entryentity": [{"id": 1, "salaryitem": 3001}]}]
        }""";

    @Test
    void templatePickerOffersOnlyEnabledSlipTemplatesAndItemsNeedACountry() {
        // In ADDNEW no country is set yet, so the final additem step must stop at a tip instead of
        // opening the salary-item picker.
        List<String> out = Launcher.run("{" + STORE + ", \"open\": {\"form\": \"hsbs_salslipprint\", \"status\": \"ADDNEW\"},"
                + " \"steps\": [{\"f7\": \"printtpl\"}, {\"pick\": [\"PT01\"]}, {\"item\": \"additem\"}]}");
        assertTrue(out.contains("filter id in [PT01]"), out.toString());
        assertTrue(out.contains("value printtpl=PT01(PT01)"), out.toString());
        assertTrue(out.contains("tip 请先选择国家/地区。"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("showform hsbs_salaryitem")), out.toString());
    }

    @Test
    void countryChangeAsksBeforeClearingTheItems() {
        List<String> out = Launcher.run("{" + STORE + ", \"open\": {\"form\": \"hsbs_salslipprint\", \"pk\": 801},"
                + " \"steps\": [{\"set\": \"country\", \"value\": 8}, {\"answer\": \"Cancel\"}, {\"set\": \"country\", \"value\": 8},"
                + " {\"answer\": \"Yes\"}, {\"op\": \"save\"}]}");
        int ask = out.indexOf("confirm country 切换后将清空“薪酬项目”，确定继续？");
        // After Cancel, the line following the confirm shows the country back at 7; only the
        // second change, answered Yes, reaches the save with country 8 and no rows.
        assertEquals("value country=7(CN)", out.get(ask + 1));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("record hsbs_salslipprint 801") && l.contains("country=8,")
                && l.endsWith("entryentity=[]}")), out.toString());
    }

    @Test
    void addItemPicksSalaryItemsOfTheCountryIntoTheLayout() {
        // Inserts two salary-item records into the store by text replacement just before the
        // hsbs_salslipprint key, leaving the rest of STORE as it is.
        List<String> out = Launcher.run("{" + STORE.replace("\"hsbs_salslipprint\"", "\"hsbs_salaryitem\": ["
                + "{\"id\": 3001, \"number\": \"SI001\", \"areatype\": \"1\", \"enable\": \"1\", \"status\": \"C\"},"
                + "{\"id\": 3002, \"number\": \"SI002\", \"name\": \"Bonus\", \"areatype\": \"1\", \"enable\": \"1\", \"status\": \"C\"}],"
                + " \"hsbs_salslipprint\"") + ", \"open\": {\"form\": \"hsbs_salslipprint\", \"pk\": 801},"
                + " \"steps\": [{\"item\": \"additem\"}, {\"pick\": [3001]}, {\"pick\": [3002]}]}");
        // 3001 is already in the layout, so the picker excludes it and a direct pick of it is
        // refused, while 3002 is appended as row 1.
        assertTrue(out.contains("filter id not in [3001]"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("refused {\"pick\":[3001]}")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("add entryentity[1] ") && l.contains("salaryitem=3002")), out.toString());
    }
}
