/*
 * Runs the pay-subject list through the Launcher harness against a two-row store and checks which
 * columns get pinned. A normal list fixes the creating org's name, the number and the name, once
 * each; a lookup list pins none.
 */
package kd.swc.hsbs.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class HSBSFixedFieldListPluginTest {
    /**
     * The open JSON is inlined with formatted, and every run adds one step that turns to page 1.
     */
    private static List<String> run(String open) {
        return Launcher.run("""
                { "store": { "hsbs_paysubject": [ {"id": 1, "number": "SI001", "name": "Base"}, {"id": 2, "number": "SI002"} ] },
                  "open": %s, "steps": [ { "page": 1 } ] }""".formatted(open));
    }

    @Test
    void pinsOrgNumberAndNameOncePerPage() {
        List<String> out = run("{ \"form\": \"hsbs_paysubject\", \"list\": true }");
        // subList(1, 4) expects the three column lines right after the first output line, in
        // exactly this order.
        assertEquals(List.of("column createorg.name fixed=true", "column number fixed=true", "column name fixed=true"), out.subList(1, 4));
        assertEquals(3, out.stream().filter(l -> l.startsWith("column ")).count(), out.toString());
        // Row 1 is record 2, which has no name, so name renders empty while the unset references
        // render as null.
        assertTrue(out.contains("row 1 createorg.name=null number=SI002 name= paysubjecttype.name=null"), out.toString());
    }

    @Test
    void lookupListPinsNothing() {
        List<String> out = run("{ \"form\": \"hsbs_paysubject\", \"list\": true, \"lookup\": true }");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("column ")), out.toString());
    }
}
