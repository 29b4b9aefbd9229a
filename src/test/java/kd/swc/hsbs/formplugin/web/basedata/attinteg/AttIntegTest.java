/*
 * Drives attendance-integration pages through Launcher, using example scripts under examples/ and
 * inline stores. It covers paging and searching the attendance item list, filtering the period
 * list, and opening the period list from a more link with the typed text. It also covers the
 * mapping form's pickers, which leave out draft and already-mapped items and scope the business
 * items and periods they offer.
 */
package kd.swc.hsbs.formplugin.web.basedata.attinteg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.bos.orm.query.QFilter;

class AttIntegTest {
    /**
     * Path.of with a relative path resolves against the process's working directory, so these
     * tests find their scripts only when run from the project root.
     */
    private static List<String> example(String name) throws IOException {
        return Launcher.run(Files.readString(Path.of("examples/" + name)));
    }

    @Test
    void itemListPagesSearchesAndNamesTheSelectedRows() throws IOException {
        List<String> out = example("attitem-list.json");
        // The first page shows 3 items. The search then narrows to 2, with AI002 first.
        assertEquals("page 1 count=3", out.get(1), out.toString());
        assertTrue(out.contains("selected 1001 name=Attendance days") && out.contains("selected 1003 name=Leave hours"), out.toString());
        int search = out.indexOf("page 1 count=2");
        assertTrue(out.get(search + 1).startsWith("row 0 number=AI002"), out.toString());
        int page2 = out.indexOf("page 2 count=2");
        // page2 + 2 == size means exactly one line, the AI003 row, follows page 2's header and
        // ends the output.
        assertEquals(page2 + 2, out.size(), out.toString());
        assertTrue(out.get(page2 + 1).startsWith("row 0 number=AI003"), out.toString());
    }

    @Test
    void periodListKeepsToTheFiltersItIsGivenAndDropsAnEmptySearch() {
        // The period list gets this serialized filter through its params. Two stored periods have
        // status C and P2026 has status A.
        String filters = new QFilter("status", "=", "C").toSerializedString();
        List<String> out = Launcher.run("{ \"store\": { \"wtbd_attperiod\": ["
                + "{ \"id\": 3001, \"number\": \"P2024\", \"status\": \"C\" }, { \"id\": 3002, \"number\": \"P2025\", \"status\": \"C\" },"
                + "{ \"id\": 3003, \"number\": \"P2026\", \"status\": \"A\" } ] },"
                + " \"open\": { \"form\": \"hsbs_attperiod\", \"list\": true, \"params\": { \"filters\": \"" + filters + "\" } },"
                + " \"steps\": [ { \"fastsearch\": [[\"number\", \"=\", \"P2025\"]] }, { \"fastsearch\": [] } ] }");
        // Traced: opening shows P2024 and P2025, which makes 2. Searching number = P2025 leaves 1.
        // The empty search then brings back 2, so an empty search is dropped instead of matching
        // nothing, and the status filter holds throughout.
        assertEquals(List.of("page 1 count=2", "page 1 count=1", "page 1 count=2"),
                out.stream().filter(l -> l.startsWith("page ")).toList(), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("P2026")), out.toString());
    }

    @Test
    void periodListFromMoreOpensSearchedByTheText() throws IOException {
        List<String> out = example("attinteg-edit.json");
        // The line after the page6 open must be a one-row page whose only row is P2025 with its
        // full field list.
        int more = out.indexOf("open hsbs_attperiod list page=page6");
        assertEquals(List.of("page 1 count=1", "row 0 number=P2025 name=Year 2025 looptype= periodnumber= description= status=C enable=1"),
                out.subList(more + 1, more + 3));
    }

    @Test
    void mappingPicksServiceItemsScopedBizItemsAndPeriods() throws IOException {
        List<String> out = example("attinteg-edit.json");
        assertEquals("value org=100(HQ)", out.get(1));
        int items = out.indexOf("open hsbs_attitem list page=page2");
        assertEquals("page 1 count=2", out.get(items + 1), "draft items stay out of the picker");
        assertTrue(out.contains("add entryentity[1] {id=0, seq=2, attitem=2002, bizitem=null}"), out.toString());
        // The business-item lookup filter must start with the country-or-areatype clause and the
        // status clause, and end by excluding id 0.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("filter ((((((country = 86) OR (areatype = 1)) AND (status = C))")
                && l.endsWith("AND (id not in [0])")), out.toString());
        int us = out.indexOf("value country=1(US)");
        // Switching the country to US must immediately clear calperiodtype on the very next output
        // line.
        assertEquals("value calperiodtype=null", out.get(us + 1));
        assertTrue(out.contains("lookup attperiod getLookUpList filters=[(enable = 1) AND (status = C)]"), out.toString());
        assertTrue(out.contains("value attperiod=3002(P2025)"), out.toString());
        int again = out.indexOf("open hsbs_attitem list page=page7");
        assertEquals("page 1 count=0", out.get(again + 1), "items already mapped are not offered again");
    }

    @Test
    void mappingListsOpenWithTheBaseBehaviour() {
        // A single stored mapping must show as row 0 when the list opens, with no steps run.
        List<String> out = Launcher.run("{ \"store\": { \"hsbs_attintegmapscm\": [ { \"id\": 1, \"number\": \"M1\" } ] },"
                + " \"open\": { \"form\": \"hsbs_attintegmapscm\", \"list\": true } }");
        assertTrue(out.get(1).startsWith("row 0 number=M1"), out.toString());
    }
}
