/*
 * Opens the item filter-condition form with an oper parameter and initial data naming query entity
 * hsbs_struinstag and a saved filter on number. It checks the columns built from that entity, the
 * restored filter, and what OK and Cancel return. Only add or modify triggers the set-up, so a
 * view call gets none.
 */
package kd.swc.hsbs.formplugin.web.formula.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class ItemDefineFiltersPluginTest {
    /**
     * The datafilter is JSON carried as a string inside JSON. Each \\" in the text block reaches
     * the JSON as \", an escaped quote.
     */
    private static List<String> run(String oper, String steps) {
        return Launcher.run("""
                { "open": { "form": "hsbs_itemdefinefilters", "params": { "oper": "%s", "initdata": { "queryNumber": "hsbs_struinstag",
                    "datafilter": "{\\"filterRow\\":[{\\"fieldName\\":\\"number\\",\\"compareType\\":\\"67\\",\\"value\\":[\\"I1\\"]}]}" } } },
                  "steps": %s }""".formatted(oper, steps));
    }

    @Test
    void entityFieldsBecomeColumnsAndOkReturnsTheConditionAsJson() {
        List<String> out = run("add", "[ { \"filter\": \"filtergridap\", \"rows\": [ {\"fieldName\": \"name\", \"compareType\": \"67\", \"value\": [\"Base\"]} ] },"
                + " { \"click\": \"btnok\" } ]");
        // The line after the open lists the entity's fields as filter columns. struinscategory is
        // listed, but its nested struinscategory.number is not.
        assertTrue(out.get(1).startsWith("filtercolumns filtergridap null [number(number) null, name(name) null, struinscategory(struinscategory) null")
                && !out.get(1).contains("struinscategory.number"), out.get(1));
        // The restored initial condition filters number on I1.
        assertTrue(out.get(3).contains("\"fieldName\":\"number\"") && out.get(3).contains("[\"I1\"]"), out.get(3));
        // The return value is a JSON string whose datafilter is itself a JSON string, so Base is
        // escaped twice and appears as \\\"Base\\\".
        assertTrue(out.get(4).startsWith("return \"{\\\"datafilter\\\":") && out.get(4).contains("\\\\\\\"Base\\\\\\\""), out.get(4));
        // After returning, the form closes itself.
        assertEquals("close hsbs_itemdefinefilters", out.get(5));
    }

    @Test
    void aCallerOtherThanAddOrModifyGetsNoInitialisationAndCancelReturnsNothing() {
        // With oper view, Cancel only closes the form: no filter columns and no return.
        List<String> out = run("view", "[ { \"click\": \"btncancel\" } ]");
        assertEquals(List.of("close hsbs_itemdefinefilters"), out.subList(1, 2));
        assertTrue(out.stream().noneMatch(l -> l.startsWith("filtercolumns") || l.startsWith("return")), out.toString());
    }
}
