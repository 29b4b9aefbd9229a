/*
 * Checks the bank-account modify-reason list and form through Launcher. The new button opens an
 * add form that accepts input. Records with enable "1" or "0" open read-only and refuse edits.
 * Record 3, with enable "10", and a brand-new record open with no visibility or status changes.
 */
package kd.swc.hsbs.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SWCBankAccountModifyReasonListTest {
    /**
     * This is a JSON fragment without its outer braces, spliced into each script. The three
     * records exist to vary enable, which decides how the form opens.
     */
    private static final String STORE = """
            "store": { "hsbs_bankaccmodreason": [ {"id": 1, "number": "R1", "name": "Lost card", "enable": "1"},
                       {"id": 2, "number": "R2", "enable": "0"}, {"id": 3, "number": "R3", "enable": "10"} ] }""";

    @Test
    void newButtonOpensTheAddForm() {
        List<String> out = Launcher.run("{" + STORE + """
                , "open": { "form": "hsbs_bankaccmodreason", "list": true }, "steps": [ { "op": "donothing_new" }, { "set": "name", "value": "Moved" } ] }""");
        // indexOf returns -1 for a missing line. If showform never appears, -1 > -1 fails, and it
        // also fails if the form opened before the operation reported ok.
        int shown = out.indexOf("showform hsbs_bankaccmodreason status=ADDNEW params={}");
        assertTrue(shown > out.indexOf("op donothing_new ok"), out.toString());
        assertTrue(out.contains("value name=Moved"), out.toString());
    }

    @Test
    void enabledAndDisabledRecordsOpenReadOnlyButDraftsAndNewOnesDoNot() {
        for (int pk : new int[] {1, 2}) {
            List<String> out = Launcher.run("{" + STORE + ", \"open\": { \"form\": \"hsbs_bankaccmodreason\", \"pk\": " + pk + " },"
                    + " \"steps\": [ { \"set\": \"name\", \"value\": \"x\" } ] }");
            assertEquals(List.of("visible btnsave,btncancel=false", "visible btnclose=true", "billstatus VIEW"), out.subList(1, 4));
            assertTrue(out.get(4).startsWith("refused "), out.toString());
        }
        for (String open : new String[] {"\"pk\": 3", "\"status\": \"ADDNEW\""}) {
            List<String> out = Launcher.run("{" + STORE + ", \"open\": { \"form\": \"hsbs_bankaccmodreason\", " + open + " } }");
            // No steps are run here, so any billstatus or visible line could only come from
            // opening the form.
            assertTrue(out.stream().noneMatch(l -> l.startsWith("billstatus") || l.startsWith("visible")), out.toString());
        }
    }
}
