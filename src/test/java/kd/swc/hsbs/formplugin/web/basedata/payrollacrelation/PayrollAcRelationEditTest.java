/*
 * Checks that closing a new hsbs_payrollacrelation form asks about unsaved changes only after a
 * user edit.
 */
package kd.swc.hsbs.formplugin.web.basedata.payrollacrelation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class PayrollAcRelationEditTest {
    @Test
    void newFormWithDefaultsOnlyClosesWithoutUnsavedChangesButAnEditDoesNot() {
        // Opening and closing at once leaves only defaults, so the form closes without an unsaved
        // line.
        List<String> untouched = Launcher.run("{ \"open\": { \"form\": \"hsbs_payrollacrelation\" }, \"steps\": [ { \"close\": true } ] }");
        assertFalse(untouched.contains("unsaved hsbs_payrollacrelation"), untouched.toString());
        assertTrue(untouched.contains("close hsbs_payrollacrelation"), untouched.toString());
        // Setting name before closing makes the same close report unsaved changes.
        List<String> edited = Launcher.run("{ \"open\": { \"form\": \"hsbs_payrollacrelation\" },"
                + " \"steps\": [ { \"set\": \"name\", \"value\": \"R\" }, { \"close\": true } ] }");
        assertTrue(edited.contains("unsaved hsbs_payrollacrelation"), edited.toString());
    }
}
