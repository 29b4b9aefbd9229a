/*
 * Drives the hsbs_attintegmapscmnew form through Launcher.run scripts and checks the lines it
 * prints. It covers which advanced-condition panels show for each item scope, the filters used
 * when picking items, a confirmation that cancels a save, a copied sum row and the list view. Each
 * assertion finds an anchor line with indexOf and reads its neighbours, so the order of output
 * lines matters.
 */
package kd.swc.hsbs.formplugin.web.basedata.attintegnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class AttIntegMapScmNewEditTest {
    @Test
    void schemeAddsCopiesAndRefusesInvalidBizItemsOnSave() throws IOException {
        List<String> out = Launcher.run(Files.readString(Path.of("examples/attintegnew-edit.json")));
        int sum = out.indexOf("value itemscope=0");
        // Scope 0 must show the sum panel and hide the detail panel, in that order, right after
        // the value line.
        assertEquals(List.of("visible detailadvconap=false", "visible sumadvconap=true"), out.subList(sum + 1, sum + 3));
        assertTrue(out.contains("filter (((enable = 1) AND (status = C)) AND (iscurrentversion = 1)) AND (itemtype in [2, 3])"), out.toString());
        // The refused item sits between the checkAttBizItem confirmation on the line before it and
        // the cancelled save on the line after it.
        int refused = out.indexOf("detail Leave item");
        assertTrue(out.get(refused - 1).startsWith("confirm checkAttBizItem "), out.toString());
        assertEquals("op save cancelled", out.get(refused + 1));
        assertTrue(out.contains("filter (((enable = 1) AND (status = C)) AND (iscurrentversion = 1)) AND (itemscope != 1)"), out.toString());
        int copied = out.indexOf("clear sumentryentity");
        // The copied row is printed two lines after the clear, at index 1 with seq 2, item 3003
        // and business item 4001.
        assertEquals("add sumentryentity[1] {id=0, seq=2, sumattitem=3003, sumattbizitem=4001}", out.get(copied + 2));
        assertTrue(out.contains("op save ok"), out.toString());
    }

    @Test
    void detailScopeDropsTheSumRowsAndListOpens() {
        List<String> out = Launcher.run("{ \"store\": { \"hsbs_attintegmapscmnew\": [ { \"id\": 1, \"number\": \"S1\", \"itemscope\": \"1\","
                + " \"sumentryentity\": [ { \"sumattitem\": 0 } ] } ] }, \"open\": { \"form\": \"hsbs_attintegmapscmnew\", \"pk\": 1 } }");
        assertEquals(List.of("visible detailadvconap=true", "visible sumadvconap=false", "clear sumentryentity"), out.subList(1, 4));
        // A second run opens the same form as a list and expects the stored number in row 0.
        List<String> list = Launcher.run("{ \"store\": { \"hsbs_attintegmapscmnew\": [ { \"id\": 1, \"number\": \"S1\" } ] },"
                + " \"open\": { \"form\": \"hsbs_attintegmapscmnew\", \"list\": true } }");
        assertTrue(list.stream().anyMatch(l -> l.startsWith("row 0 number=S1")), list.toString());
    }
}
