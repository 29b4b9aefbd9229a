/*
 * Checks the hsbs_bizitem and hsbs_attbizitem lists against an inline store. The store holds one
 * pay item with classification 0 and one attendance item with classification 1, in categories
 * owned by orgs 100 and 200, plus a permission row for org 100. The tests check that the business
 * item list leaves out the attendance item and limits category filters to permitted orgs unless
 * every org is granted. They also check that the attendance list filters on classification 1.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizItemListPluginTest {
    /**
     * The %s sits inside the permission object, so formatted can add an allorg field to it or add
     * nothing.
     */
    private static final String STORE = """
            "store": { "hsbs_bizitem": [ { "id": 11, "number": "BI01", "classification": "0", "bizitemcategory": 1 },
                                         { "id": 13, "number": "AT01", "classification": "1", "bizitemcategory": 2 } ],
                       "hsbs_bizitemcategory": [ { "id": 1, "number": "01", "name": "Pay", "createorg": 100 },
                                                 { "id": 2, "number": "02", "name": "Welfare", "createorg": 200 } ],
                       "bos_org": [ { "id": 100, "number": "O100" }, { "id": 200, "number": "O200" } ],
                       "perm_orgperm": [ { "user": 1, "app": "/UHLXNRR9KPZ", "entity": "hsbs_bizitem",
                                           "permitem": "47150e89000000ac", "org": 100 %s } ] }""";

    @Test
    void listLeavesOutAttendanceItemsAndLimitsCategoryFilterToPermittedOrgs() {
        List<String> out = Launcher.run("{" + STORE.formatted("") + """
                , "open": { "form": "hsbs_bizitem", "list": true },
                  "steps": [ { "filtercolumn": "bizitemcategory.name" }, { "filterf7": "bizitemcategory.name" } ] }""");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 0 number=BI01")), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("AT01")), out.toString());
        assertTrue(out.contains("filtercolumn bizitemcategory.name=[Pay]"), out.toString());
        // The category picker filter keeps categories of org 100 and categories with no org.
        assertTrue(out.contains("filterf7 bizitemcategory.name filters=[(createorg in [100]) OR (createorg is null)] params={}"),
                out.toString());
    }

    @Test
    void allOrgPermissionLeavesCategoriesOpen() {
        List<String> out = Launcher.run("{" + STORE.formatted(", \"allorg\": true") + """
                , "open": { "form": "hsbs_bizitem", "list": true }, "steps": [ { "filtercolumn": "bizitemcategory.name" } ] }""");
        // With allorg set, both categories appear in the column filter.
        assertTrue(out.contains("filtercolumn bizitemcategory.name=[Pay, Welfare]"), out.toString());
    }

    @Test
    void attendanceListShowsOnlyAttendanceItems() {
        List<String> out = Launcher.run("{" + STORE.formatted("") + ", \"open\": { \"form\": \"hsbs_attbizitem\", \"list\": true } }");
        assertEquals("filter classification = 1", out.get(1));
        assertTrue(out.get(2).startsWith("row 0 number=AT01"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("row 1")), out.toString());
    }
}
