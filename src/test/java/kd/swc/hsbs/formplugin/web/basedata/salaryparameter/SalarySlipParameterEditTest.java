/*
 * Exercises the payslip parameter node, which saves the encryptlevelgroup field under the key
 * encryptlevel. The store holds two slip records with salary status "1" and "2". An unchanged save
 * is refused, and a changed level asks before saving. An app cache entry for record 9001 makes any
 * save fail with an error.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.click;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.node;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.run;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.host.Launcher;

import org.junit.jupiter.api.Test;

class SalarySlipParameterEditTest {
    /**
     * Slip records shared by every test in this class.
     */
    private static final String RECORDS = "\"hsas_calsalarysliprecord\": [{\"id\": 9001, \"salarystatus\": \"1\"}, {\"id\": 9002, \"salarystatus\": \"2\"}]";
    /**
     * A node with no stored values, used as the first-time case.
     */
    private static final String FIRST = node(61, "slipA", "hsbs_salaryslipparam", null);
    /**
     * Success text expected after resetting a stored level.
     */
    private static final String RESET = "重置成功，历史工资条数据将被全部清除，可前往薪资核算应用-薪资核算-薪资核算任务进行历史数据重推。";

    @Test
    void firstLevelIsSavedAfterTheWarningAndAnUnchangedFormIsNotSaved() {
        List<String> out = run(FIRST, RECORDS, "{\"op\": \"save\"}, {\"set\": \"encryptlevelgroup\", \"value\": \"2\"},"
                + " {\"op\": \"save\"}, {\"answer\": \"Yes\"}");
        // A save with nothing changed is cancelled on the line after the tip.
        assertEquals("op save cancelled", out.get(out.indexOf("tip 参数设置未变化，无需保存。") + 1));
        // After the level change, the save asks with a prompt whose id is confirm_call_save, and
        // Yes stores encryptlevel "2".
        assertTrue(out.stream().anyMatch(l -> l.startsWith("confirm confirm_call_save 重置成功后")), out.toString());
        assertTrue(out.contains("success 保存成功。"), out.toString());
        assertEquals("{\"encryptlevel\":\"2\"}", stored(out, 61));
    }

    @Test
    void saveIsRefusedWhilePayslipsArePublished() {
        // Written out by hand because it also seeds the app cache, which ParamScripts.run has no
        // parameter for.
        String script = "{\"store\": {\"hsbs_salaryparamcfg\": [{\"id\": 1, \"level\": 1, \"enable\": \"1\", \"status\": \"C\"}, " + FIRST
                + "], " + RECORDS + "}, \"appcache\": {\"SWC_CAL_SALARY_9001\": {\"calTaskIdList\": [1]}},"
                + " \"open\": {\"form\": \"hsbs_salaryparamtree\"}, \"steps\": [{\"set\": \"encryptlevelgroup\", \"value\": \"2\"}, {\"op\": \"save\"}]}";
        List<String> out = Launcher.run(script);
        // While SWC_CAL_SALARY_9001 holds a task list, the save is cancelled right after the
        // error, and no record line is printed.
        assertEquals("op save cancelled", out.get(out.indexOf("error 发布工资条中，请稍后再试。") + 1));
        assertNull(stored(out, 61));
    }

    @Test
    void resettingAStoredLevelReportsTheResetEvenAfterAFirstTimeNodeWasOpened() {
        // Node 61 is listed last, so it opens first. Clicking 62 then loads the stored level "1",
        // and the reset there must still report success.
        List<String> out = run(node(62, "slipB", "hsbs_salaryslipparam", "{\"encryptlevel\": \"1\"}") + ", " + FIRST, RECORDS,
                click(62) + ", {\"op\": \"reset\"}, {\"answer\": \"Yes\"}, {\"set\": \"encryptlevelgroup\", \"value\": \"2\"},"
                        + " {\"op\": \"save\"}, {\"answer\": \"Yes\"}");
        assertTrue(out.contains("success " + RESET), out.toString());
        // After the reset and the confirmed save, node 62 holds the new level.
        assertEquals("{\"encryptlevel\":\"2\"}", stored(out, 62));
    }
}
