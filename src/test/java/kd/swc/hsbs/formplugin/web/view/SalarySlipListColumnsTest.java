/*
 * Checks the list views of two slip forms through Launcher.run, which takes one JSON script of
 * store records plus the form to open with its list and lookup flags, and returns the page's
 * output as lines matched as exact strings.
 */
package kd.swc.hsbs.formplugin.web.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

/** The print-setting list freezes its key columns; the summary-view list drops its log column when used as a lookup. */
class SalarySlipListColumnsTest {
    /**
     * Seeds one record under the form's own key so the summary-view list has a row 0 to print.
     */
    private static List<String> list(String form, boolean lookup) {
        return Launcher.run("{\"store\": {\"" + form + "\": [{\"id\": 1, \"number\": \"N1\", \"name\": \"One\"}]},"
                + " \"open\": {\"form\": \"" + form + "\", \"list\": true, \"lookup\": " + lookup + "}}");
    }

    @Test
    void printListFreezesKeyColumnsOnlyOnTheNormalList() {
        List<String> out = list("hsbs_salslipprint", false);
        assertTrue(out.containsAll(List.of("column fseq fixed=true", "column createorg.name fixed=true", "column number fixed=true",
                "column name fixed=true")), out.toString());
        assertFalse(out.contains("column country.name fixed=true"), out.toString());
        assertTrue(list("hsbs_salslipprint", true).stream().noneMatch(l -> l.contains("fixed")));
    }

    @Test
    void summaryViewLookupDropsTheLogColumn() {
        assertTrue(list("hsbs_salaryslipsumview", true).contains("row 0 number=N1 name=One"));
        // Only the non-lookup list ends row 0 with the viewlogap column.
        assertTrue(list("hsbs_salaryslipsumview", false).contains("row 0 number=N1 name=One viewlogap=null"));
    }
}
