/*
 * Drives the calculation-frequency list through a scripted launcher run and checks the lines it
 * prints. Two enabled frequencies are seeded, both rows are selected and disabled, and the disable
 * confirm is answered. Each test builds its script through run, which splices a store fragment and
 * extra open options into one JSON document and returns the printed lines in order.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CalFrequencyListTest {
    /**
     * Two enabled frequencies whose coefficients carry trailing zeros, so the list can be checked
     * for trimmed values: 1.5000 shows as 1.5 and 2.0000 as 2.
     */
    private static final String FREQUENCIES = "\"hsbs_calfrequency\": ["
            + "{\"id\": 1, \"number\": \"F01\", \"coefficient\": 1.5000, \"enable\": \"1\"},"
            + "{\"id\": 2, \"number\": \"F02\", \"coefficient\": 2.0000, \"enable\": \"1\"}]";

    /**
     * store goes inside the store object and open is appended right after the list flag, so a
     * non-empty open must start with a comma. The steps are fixed: select rows 0 and 1, run
     * disable, then answer the confirm with answer.
     */
    private static List<String> run(String store, String open, String answer) {
        return Launcher.run("{\"store\": {" + store + "}, \"open\": {\"form\": \"hsbs_calfrequency\", \"list\": true" + open + "},"
                + " \"steps\": [{\"select\": \"list\", \"rows\": [0, 1]}, {\"op\": \"disable\"}, {\"answer\": \"" + answer + "\"}]}");
    }

    @Test
    void showsTrimmedCoefficientsAndDisablesAfterYes() {
        List<String> out = run(FREQUENCIES, "", "Yes");
        assertTrue(out.get(1).contains("coefficient=1.5 "), out.get(1));
        assertTrue(out.get(2).contains("coefficient=2 "), out.get(2));
        assertTrue(out.get(3).startsWith("confirm disable ") && out.get(3).contains("2"), out.get(3));
        // The first disable is held for the confirm, so it is logged as cancelled before the
        // answer runs it again.
        assertEquals("op disable cancelled", out.get(4));
        // After Yes the rerun succeeds and both records are written back with enable 0.
        assertTrue(out.contains("op disable ok"), out.toString());
        assertEquals(2, out.stream().filter(l -> l.startsWith("record ") && l.contains("enable=0")).count(), out.toString());
    }

    @Test
    void answerNoDisablesNothing() {
        List<String> out = run(FREQUENCIES, "", "No");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("saved ") || l.startsWith("record ")), out.toString());
    }

    @Test
    void dataRuleOfTheUserFiltersTheListButNotALookup() {
        // The rule limits the user's list to rows whose number equals F02.
        String rule = FREQUENCIES + ", \"perm_datarule\": [{\"user\": 1, \"app\": \"/UHLXNRR9KPZ\", \"entity\": \"hsbs_calfrequency\","
                + " \"permitem\": \"47150e89000000ac\", \"property\": \"number\", \"cp\": \"=\", \"value\": \"F02\"}]";
        List<String> out = run(rule, "", "No");
        assertEquals("filter number = F02", out.get(1));
        assertTrue(out.get(2).startsWith("row 0 number=F02"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("row 1 ")), out.toString());
        // Opened as a lookup, the same rule is not applied, so F02 keeps its unfiltered place as
        // row 1.
        List<String> lookup = run(rule, ", \"lookup\": true", "No");
        assertTrue(lookup.get(2).startsWith("row 1 number=F02"), lookup.toString());
    }
}
