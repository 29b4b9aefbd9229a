/*
 * Tests the schedule plan config form. It turns repeat mode choices and ticked boxes into a
 * Quartz-style cron in the plan field, in the form seconds, minutes, hours, day, month, weekday
 * and an optional year. It also fills a text description with upcoming runs and ticks boxes back
 * from a stored cron on open. New forms are scripted directly, while edit opens saved config 901,
 * whose scheduler record 801 carries the same plan. Results are mostly read through last, since
 * plan and description lines are printed again after every change.
 */
package kd.swc.hsbs.formplugin.web.basedata.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CopyFromSavePluginTest {
    /** A saved config whose scheduler plan holds these values, opened for editing. */
    static List<String> edit(String plan, String steps) {
        // Shared by the config and its scheduler record so that both records agree on start, end
        // and cycle number.
        String times = "'starttime': '2030-01-07 09:30:00', 'endtime': '2099-12-31 23:59:59', 'cyclenum': 1, ";
        // The plan fragment supplies repeatmode and plan to both records. The config links to use
        // object 701 and schedule 801 and is opened by its pk.
        return SchUseObjEditTest.run("{" + SchUseObjEditTest.store(", 'sch_schedule': [{'id': 801, 'number': 'HSAS_PAYRUN_APLAN', "
                + times + plan + "}], 'hsbs_schplancfg': [{'id': 901, 'number': 'A', 'name': 'a', 'useobj': 701, 'schedule': '801',"
                + " 'enable': '1', " + times + plan + "}]")
                + ", 'open': {'form': 'hsbs_schplancfg', 'pk': 901}, 'steps': [" + steps + "]}");
    }

    /**
     * Returns the latest matching line, or "" when none matches, so checks see the final value
     * rather than an earlier one.
     */
    static String last(List<String> out, String prefix) {
        return out.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).orElse("");
    }

    @Test
    void ticksBecomeACronWithADescription() {
        List<String> out = SchUseObjEditTest.run("{" + SchUseObjEditTest.STORE + ", 'open': {'form': 'hsbs_schplancfg'},"
                + " 'steps': [{'set': 'starttime', 'value': '2030-01-07 09:30:00'}, {'set': 'repeatmode', 'value': 'd'},"
                + " {'set': 'ckhour_18', 'value': true}, {'set': 'repeatmode', 'value': 'w'}, {'set': 'ckfri', 'value': true}]}");
        // Before a repeat mode is chosen, the plan is a one-shot cron pinned to the start time's
        // day, month and year. Daily mode with hour 18 ticked adds 18 beside start hour 9 and
        // keeps minute 30.
        assertTrue(out.contains("value plan=0 30 9 7 1 ? 2030") && out.contains("value plan=0 30 9,18 * * ?"), out.toString());
        // The cycle number field is given an allowed range of 0 to 31.
        assertTrue(out.contains("metadata cyclenum {\"item\":{\"min\":0,\"max\":31}}"), out.toString());
        // Weekly mode moves the days into the weekday field, where 1 is Sunday: 2 is the start
        // day's weekday, Monday, and 6 is the ticked Friday.
        assertEquals("value plan=0 30 9,18 ? * 2,6", last(out, "value plan="), out.toString());
        // The description is checked verbatim up to its third run: both times on the start Monday,
        // then the Friday morning.
        assertTrue(last(out, "value txtdesc=").startsWith("value txtdesc=事件将于2030-01-07 09:30:00起开始。，每1周的星期一,星期五9时,18时重复。"
                + "接下来10次执行时间：2030-01-07 09:30:00，2030-01-07 18:30:00，2030-01-11 09:30:00"), out.toString());
    }

    @Test
    void firstWorkdayOfTheMonthIsItsFirstWeekday() {
        List<String> out = SchUseObjEditTest.run("{" + SchUseObjEditTest.STORE + ", 'open': {'form': 'hsbs_schplancfg'},"
                + " 'steps': [{'set': 'starttime', 'value': '2030-01-07 09:30:00'}, {'set': 'repeatmode', 'value': 'm'},"
                + " {'set': 'combdorw', 'value': 'w'}, {'set': 'comweekbymonth', 'value': '9'}, {'set': 'comnobymonth', 'value': '1'}]}");
        // The picks shown give day field 1W, the weekday nearest the 1st without leaving the
        // month.
        assertEquals("value plan=0 30 9 1W * ?", last(out, "value plan="), out.toString());
        // In a month starting on a Saturday, W cannot move back into the previous month, so the
        // listed run falls on the Monday after.
        assertTrue(last(out, "value txtdesc=").contains("2030-02-01 09:30:00，2030-03-01 09:30:00，2030-04-01 09:30:00，2030-05-01 09:30:00，"
                + "2030-06-03 09:30:00"), out.toString());
    }

    @Test
    void openingTicksTheBoxesOfTheStoredCron() {
        List<String> out = edit("'repeatmode': 'm', 'plan': '0 0 8 L * ?'", "");
        // A stored L in the day field ticks the last-day box, and hour 8 ticks ckhour_08.
        assertTrue(out.contains("value cklastday=true") && out.contains("value ckhour_08=true"), out.toString());
        // The raw cron is kept as a form value while the plan field is hidden in this monthly
        // mode.
        assertTrue(out.contains("form plan=0 0 8 L * ?") && out.contains("visible plan=false"), out.toString());
    }

    @Test
    void customCronFiringTooOftenIsNotSaved() {
        List<String> out = edit("'repeatmode': 'def', 'plan': '0 0/15 * * * ?'", "{'set': 'plan', 'value': '0/30 * * * * ?'}, {'op': 'save'},"
                + " {'set': 'plan', 'value': '0 0/15 * * * ?'}, {'op': 'save'}");
        // A cron repeating every 30 seconds is refused with an error and its save cancelled.
        assertTrue(out.contains("error \"cron表达式\"的周期设置有误，只支持分钟级别的周期。"), out.toString());
        assertTrue(out.indexOf("op save cancelled") < out.indexOf("op save ok"), out.toString());
        // The later cron repeating every 15 minutes is accepted, and the saved config holds it.
        assertTrue(last(out, "saved hsbs_schplancfg 901").contains("plan=0 0/15 * * * ?"), out.toString());
    }

    @Test
    void recordWithoutRepeatModeOpensInCustomModeWithItsPlan() {
        List<String> out = edit("'repeatmode': '', 'plan': '0 0 8 ? * 2,6'", "");
        // An empty stored repeat mode falls back to def, where the plan field ends up shown and
        // editable.
        assertTrue(out.contains("value repeatmode=def"), out.toString());
        assertEquals("visible plan=true", last(out, "visible plan="), out.toString());
        assertEquals("enable plan=true", last(out, "enable plan="), out.toString());
    }

    @Test
    void storedLastFridayPlanKeepsItsCronOnSave() {
        List<String> out = edit("'repeatmode': 'm', 'plan': '0 30 9 ? * 6L'", "{'op': 'save'}");
        // Saving keeps 6L, the month's last Friday in Quartz terms, exactly as stored.
        assertTrue(last(out, "saved hsbs_schplancfg 901").contains("plan=0 30 9 ? * 6L"), out.toString());
        // The listed runs fall on the last Friday of each month.
        assertTrue(last(out, "value txtdesc=").contains("2030-01-25 09:30:00，2030-02-22 09:30:00"), out.toString());
    }
}
