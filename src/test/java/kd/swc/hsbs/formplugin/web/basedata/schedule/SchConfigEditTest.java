/*
 * Drives the schedule plan configuration form through the scripted launcher from SchUseObjEditTest
 * and checks the output lines that come back. Saving a new configuration should write a job and
 * then a plan. The plan points at the job's id, and the form keeps the plan's id. A clashing plan
 * number cancels the save, and so does an end time earlier than the start. Opening a stored
 * configuration either restores its plan or reports that the plan was removed.
 */
package kd.swc.hsbs.formplugin.web.basedata.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SchConfigEditTest {
    /**
     * This is a script fragment, not complete JSON: it has no outer braces and leaves the steps
     * array open. Each caller appends more steps and then the closing "]}".
     */
    static final String NEW_CONFIG = "'open': {'form': 'hsbs_schplancfg'}, 'steps': [{'set': 'starttime', 'value': '2030-01-07 09:30:00'},"
            + " {'set': 'number', 'value': 'PAY01'}, {'set': 'name', 'value': '薪资调度'}, {'set': 'useobj', 'value': 701}";

    @Test
    void savingCreatesTheSchedulersJobAndPlan() {
        List<String> out = SchUseObjEditTest.run("{" + SchUseObjEditTest.STORE + ", " + NEW_CONFIG + ", {'op': 'save'}]}");
        // orElse returns an empty string, so a missing saved line fails the contains check instead
        // of throwing.
        String job = out.stream().filter(l -> l.startsWith("saved sch_job ")).findFirst().orElse("");
        // The job number is built from the use object's entity code, upper-cased, plus the config
        // number and a suffix: hsas_payrun and PAY01 give HSAS_PAYRUN_PAY01JOB. taskclassname
        // holds task definition 555's id, and classname holds that definition's class.
        assertTrue(job.contains("number=HSAS_PAYRUN_PAY01JOB, name=薪资核算任务调度作业, jobtype=BIZ,"
                + " classname=kd.swc.hsbs.formplugin.web.basedata.schedule.SchUseObjEditTest$PayRunTask, taskclassname=555,"
                + " params={\"useEntityCode\":\"hsas_payrun\"}, status=1, runbyuser=100, runmode=0, runconcurrent=false, strategy=1"), job);
        String plan = out.stream().filter(l -> l.startsWith("saved sch_schedule ")).findFirst().orElse("");
        // Saved lines read "saved <entity> <id> ...", so token 2 is the job id, and the plan must
        // reference it.
        assertTrue(plan.contains("number=HSAS_PAYRUN_PAY01PLAN, name=薪资核算任务调度计划, status=0, job=" + job.split(" ")[2]), plan);
        // This is a run-once plan. The repeat mode is n and the cycle is 1, and the cron fields
        // come from the start time's second, minute, hour, day, month and year. The end time is
        // defaulted because the script never sets one.
        assertTrue(plan.contains("starttime=2030-01-07 09:30:00, endtime=2099-12-31 23:59:59, cyclenum=1, repeatmode=n,"
                + " plan=0 30 9 7 1 ? 2030, txtdesc=事件于2030-01-07 09:30:00执行一次。"), plan);
        // The form's schedule field must hold the saved plan's id, taken from token 2 in the same
        // way.
        assertTrue(out.contains("form schedule=" + plan.split(" ")[2]), out.toString());
    }

    @Test
    void existingPlanNumberAndLateStartAreRefused() {
        // The store already has a plan numbered HSAS_PAYRUN_PAY01PLAN, so the first save clashes.
        // The second save uses a fresh number but an end time before the start.
        List<String> out = SchUseObjEditTest.run("{" + SchUseObjEditTest.store(", 'sch_schedule': [{'id': 801, 'number': 'HSAS_PAYRUN_PAY01PLAN'}]") + ", " + NEW_CONFIG
                + ", {'op': 'save'}, {'set': 'number', 'value': 'PAY02'}, {'set': 'endtime', 'value': '2029-12-31 00:00:00'},"
                + " {'op': 'save'}]}");
        assertTrue(out.contains("error 调度计划“编码”：HSAS_PAYRUN_PAY01PLAN 已经存在。"), out.toString());
        assertTrue(out.contains("tip 生效时间不能晚于失效时间。"), out.toString());
        // Both saves are cancelled, and no line starting with "saved" appears for either the job
        // or the plan.
        assertEquals(2, out.stream().filter("op save cancelled"::equals).count(), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved ")), out.toString());
    }

    @Test
    void openingRestoresThePlanAndReportsADeletedOne() {
        // Config 901 refers to plan 801 by an id stored as a string, and that plan is weekly.
        List<String> out = SchUseObjEditTest.run("{" + SchUseObjEditTest.store(
                ", 'sch_schedule': [{'id': 801, 'repeatmode': 'w', 'plan': '0 0 8 ? * 2,6', 'starttime': '2030-01-07 08:00:00'}],"
                + " 'hsbs_schplancfg': [{'id': 901, 'number': 'A', 'name': 'a', 'useobj': 701, 'schedule': '801', 'enable': '1'}]")
                + ", 'open': {'form': 'hsbs_schplancfg', 'pk': 901}}");
        // On opening, the plan's cron expression goes into the plan value and its repeat mode goes
        // onto the form.
        assertTrue(out.contains("value plan=0 0 8 ? * 2,6") && out.contains("form repeatmode=w"), out.toString());
        // A stored config locks its number and its applicable object.
        assertTrue(out.contains("enable number,useobj=false"), out.toString());
        // Config 902 refers to schedule 899, which is not in the store. The error names the plan
        // number derived from config number B, which is HSAS_PAYRUN_BPLAN.
        out = SchUseObjEditTest.run("{" + SchUseObjEditTest.store(
                ", 'hsbs_schplancfg': [{'id': 902, 'number': 'B', 'name': 'b', 'useobj': 701, 'schedule': '899', 'enable': '1'}]")
                + ", 'open': {'form': 'hsbs_schplancfg', 'pk': 902}}");
        assertTrue(out.contains("error 调度计划：“HSAS_PAYRUN_BPLAN”被删除，请重新录入。"), out.toString());
    }
}
