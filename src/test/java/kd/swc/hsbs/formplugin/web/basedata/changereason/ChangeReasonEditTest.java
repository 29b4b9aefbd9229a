/*
 * Checks the change-reason form and list around the business field picker. STORE holds three
 * business fields in groups 1010, 1020 and 1080, and one saved reason, CR1, using field 12. The
 * tests show three things: the picker is filtered to fields outside groups 1010 and 1080; number
 * and field are locked on a saved reason; and the list adds the same group filter to the filter
 * pickers for the business field's name and id only.
 */
package kd.swc.hsbs.formplugin.web.basedata.changereason;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class ChangeReasonEditTest {
    private static final String STORE = """
            "store": { "hsbs_businessfield": [ {"id": 11, "number": "BF-A", "group": 1010}, {"id": 12, "number": "BF-B", "group": 1020},
                       {"id": 13, "number": "BF-C", "group": 1080} ],
                       "hsbs_businessfieldgroup": [ {"id": 1010}, {"id": 1020}, {"id": 1080} ],
                       "hsbs_changereason": [ {"id": 5, "number": "CR1", "bussinessfield": 12} ] }""";

    @Test
    void pickerOffersOnlyFieldsOutsideGroups1010And1080() {
        // Only BF-B, in group 1020, passes the filter, so a single row is offered and picking 12
        // saves the new reason with it.
        List<String> out = Launcher.run("{" + STORE + """
                , "open": { "form": "hsbs_changereason" },
                  "steps": [ { "set": "number", "value": "CR2" }, { "f7": "bussinessfield" }, { "pick": [12] }, { "op": "save" } ] }""");
        assertTrue(out.contains("filter group.id not in [1010, 1080]"), out.toString());
        assertEquals(1, out.stream().filter(l -> l.startsWith("row ")).count(), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_changereason ") && l.contains("bussinessfield=12")), out.toString());
    }

    @Test
    void savedReasonLocksNumberAndFieldButNewOneDoesNot() {
        // Opening with pk 5 loads CR1 and locks its fields, while a new form prints no enable
        // lines at all.
        List<String> saved = Launcher.run("{" + STORE + ", \"open\": { \"form\": \"hsbs_changereason\", \"pk\": 5 } }");
        assertTrue(saved.contains("enable number,bussinessfield=false"), saved.toString());
        List<String> fresh = Launcher.run("{" + STORE + ", \"open\": { \"form\": \"hsbs_changereason\" } }");
        assertTrue(fresh.stream().noneMatch(l -> l.startsWith("enable ")), fresh.toString());
    }

    @Test
    void listFilterPickerExcludesTheSameGroupsForNameAndIdButNotOtherFields() {
        List<String> out = Launcher.run("{" + STORE + """
                , "open": { "form": "hsbs_changereason", "list": true },
                  "steps": [ { "filterf7": "bussinessfield.name" }, { "filterf7": "bussinessfield.id" }, { "filterf7": "number" } ] }""");
        assertTrue(out.contains("filterf7 bussinessfield.name filters=[group.id not in [1010, 1080]] params={}"), out.toString());
        assertTrue(out.contains("filterf7 bussinessfield.id filters=[group.id not in [1010, 1080]] params={}"), out.toString());
        // number is not a business field column, so its filter picker gets no filter.
        assertTrue(out.contains("filterf7 number filters=[] params={}"), out.toString());
    }
}
