/*
 * Checks the hsbs_bizitemgroup list and import. The stored list script expects an org permission
 * filter, leaves out group G03, and shows two audit confirmations that each lead to a save with
 * isaudit 1. It then opens the import start form with its options disabled and hidden, before the
 * import op is cancelled. An inline import checks the same lock and one saved row.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitemgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizItemGroupListTest {
    @Test
    void permittedOrgsOnlyConfirmedAuditMarksTheGroupsAndImportLocksItsOptions() throws IOException {
        // Reuses the edit test's helper to read and run the example.
        List<String> out = BizItemGroupEditTest.run("bizitemgroup-list.json");
        assertEquals("filter (createorg in [100]) OR (createorg is null)", out.get(1));
        assertTrue(out.stream().noneMatch(l -> l.contains("number=G03")), out.toString());
        assertEquals(2, out.stream().filter(l -> l.startsWith("confirm auditCalBack")).count(), out.toString());
        assertEquals(2, out.stream().filter(l -> l.startsWith("saved ") && l.contains("isaudit=1")).count(), out.toString());
        assertTrue(out.contains("showform bos_importstart status=ADDNEW params={\"BillFormId\":\"hsbs_bizitemgroup\",\"name\":\"importdata\"}"),
                out.toString());
        assertTrue(out.contains("enable radiofield1,radiofield2,keyfields=false"), out.toString());
        assertTrue(out.contains("visible radiofield1,radiofield2,keyfields=false") && out.contains("op importdata cancelled"), out.toString());
    }

    @Test
    void importingGroupsLocksTheImportOptions() {
        List<String> out = Launcher.run("{\"import\": {\"form\": \"hsbs_bizitemgroup\", \"rows\": [{\"number\": \"G09\", \"name\": \"新组\"}]}}");
        assertTrue(out.contains("enable radiofield1,radiofield2,keyfields=false"), out.toString());
        assertTrue(out.contains("import hsbs_bizitemgroup saved=1 failed=0"), out.toString());
    }
}
