/*
 * Exercises the batch-generate dialog of a period type. It covers opening the dialog, the checks
 * on its fields, and the periods written back as entry rows for month, half-month and week
 * frequencies. generate seeds one frequency and one period type without periods, opens the type
 * for maintenance from the list and appends the caller's steps. The first two tests instead reuse
 * the month-based PT01 store through CalPeriodTypeEditTest.maintain. Output lines are matched by
 * their prefix, such as showform, value, error and op.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CalPeriodGeneratePluginTest {
    /** A period type without periods, of a frequency with these rule values, opened from the list, then these steps. */
    static List<String> generate(String type, String rules, String steps) {
        // rules is spliced in as extra fields of the period type record, and steps after the
        // maintenance step. Both must be JSON fragments in single quotes, which
        // CalPeriodTypeListTest.run turns into double quotes.
        return CalPeriodTypeListTest.run("{'store': {"
                + " 'hsbs_calfrequency': [{'id': 1001, 'number': 'F', 'type': '" + type + "', 'areatype': '1', 'enable': '1'}],"
                + " 'hsbs_calperiodtype': [{'id': 2001, 'number': 'PT', 'areatype': '1', 'calfrequency': 1001, 'enable': '1',"
                + " 'periodnumbersubject': 'startdate', 'serialnumber': 2, " + rules + "}]},"
                + " 'open': {'form': 'hsbs_calperiodtype', 'list': true},"
                + " 'steps': [{'select': 'list', 'rows': [0]}, {'op': 'donothing_maintenance'}, " + steps + "]}");
    }

    @Test
    void dialogChecksCountStartRuleAndOverlap() {
        // The first batchgenerate opens the dialog. Three further clicks are each refused: the
        // first because the row count is 121, outside 1 to 120. The second because 2024-03-05 does
        // not match the month start day 1. The third because 2024-02-01 falls inside the existing
        // February period.
        List<String> out = CalPeriodTypeEditTest.maintain("{'op': 'batchgenerate'}, {'set': 'startdate', 'value': '2024-03-05'},"
                + " {'set': 'rowcount', 'value': 121}, {'op': 'batchgenerate'}, {'set': 'rowcount', 'value': 3}, {'op': 'batchgenerate'},"
                + " {'set': 'startdate', 'value': '2024-02-01'}, {'op': 'batchgenerate'}");
        assertTrue(out.contains("error 生成期数：请填写（0,120]范围内的整数。"), out.toString());
        assertTrue(out.contains("error 填入的日期与所属期间起始规则的起始日不符，请重新填写。"), out.toString());
        assertTrue(out.contains("error 填写的日期与分录所在期间的起止日期重叠，请重新填写。"), out.toString());
        // Each of the three refused clicks is logged as a cancelled batchgenerate, and the absence
        // of any return line shows that the dialog never closed with a result.
        assertEquals(3, out.stream().filter("op batchgenerate cancelled"::equals).count(), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("return ")), out.toString());
    }

    @Test
    void clearedRowCountLeavesTheDialogWorking() {
        List<String> out = CalPeriodTypeEditTest.maintain("{'op': 'batchgenerate'}, {'set': 'rowcount', 'value': 0},"
                + " {'set': 'rowcount', 'value': null}, {'set': 'rateday', 'value': -2}");
        assertFalse(out.stream().anyMatch(l -> l.startsWith("refused")), out.toString());
        // A negative rateday is answered by the very next value line, which sets it back to 0.
        assertEquals("value rateday=0", out.get(out.indexOf("value rateday=-2") + 1), out.toString());
    }

    @Test
    void halfMonthPeriodsRunBetweenTheTwoStartDays() {
        // With start days 1 and 16, a start on 2024-01-16 gives a period to the month's end, then
        // the 1st to the 15th, then the 16th to the end of February, which is 2024-02-29 in the
        // leap year.
        List<String> out = generate("HALF_MONTH", "'halfmonthfirstday': 1, 'halfmonthsecday': 16", "{'op': 'batchgenerate'},"
                + " {'set': 'startdate', 'value': '2024-01-16'}, {'set': 'rowcount', 'value': 3}, {'op': 'batchgenerate'}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbs_calperiodgenerate")
                && l.contains("\"halfmonthfirstday\":1") && l.contains("\"halfmonthsecday\":16")), out.toString());
        assertEquals(List.of("2024-01-16", "2024-01-31", "2024-02-01", "2024-02-15", "2024-02-16", "2024-02-29"),
                out.stream().filter(l -> l.matches("value entryentity\\[\\d]\\.(startdate|enddate)=.*"))
                        .map(l -> l.substring(l.indexOf('=') + 1)).toList());
        // Row 1 starts 2024-02-01 and periodnumbersubject is startdate, so its number begins with
        // 20240201 and ends with 01.
        assertTrue(out.contains("value entryentity[1].periodnumber=20240201" + "01"), out.toString());
    }

    @Test
    void halfMonthDaysOutOfRuleAskBeforeTheDialog() {
        // Start days 1 and 25 break the half-month rule, so a confirm comes first, and answering
        // Yes still opens the dialog.
        List<String> out = generate("HALF_MONTH", "'halfmonthfirstday': 1, 'halfmonthsecday': 25",
                "{'op': 'batchgenerate'}, {'answer': 'Yes'}");
        assertTrue(out.contains("confirm batchgenerate 两个起始日的日期间隔不符合频度类型为“半月”的日期规范，确定继续?"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbs_calperiodgenerate")), out.toString());
    }

    @Test
    void weekPeriodsStartOnTheRuleWeekday() {
        // With rule weekday 1, the date 2024-01-02 is refused by the weekday check and 2024-01-01
        // is accepted. That gives two seven-day periods, 01-01 to 01-07 and 01-08 to 01-14.
        List<String> out = generate("WEEK", "'weekday': '1'", "{'op': 'batchgenerate'}, {'set': 'startdate', 'value': '2024-01-02'},"
                + " {'set': 'rowcount', 'value': 2}, {'op': 'batchgenerate'}, {'set': 'startdate', 'value': '2024-01-01'},"
                + " {'op': 'batchgenerate'}");
        assertTrue(out.contains("error 填入的日期所属星期与所属期间起始规则的星期不符，请重新填写。"), out.toString());
        assertEquals(List.of("2024-01-01", "2024-01-07", "2024-01-08", "2024-01-14"),
                out.stream().filter(l -> l.matches("value entryentity\\[\\d]\\.(startdate|enddate)=.*"))
                        .map(l -> l.substring(l.indexOf('=') + 1)).toList());
    }

    @Test
    void missingStartRuleRefusesGeneration() {
        // A month day of 0 counts as a missing start rule, so a message is shown and the dialog is
        // not opened.
        List<String> out = generate("MONTH", "'monthday': 0", "{'op': 'batchgenerate'}");
        assertTrue(out.contains("message 请先维护基本信息中的“频度”和“期间起始规则”两字段的值。"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("showform hsbs_calperiodgenerate")), out.toString());
    }

    @Test
    void seasonFrequencyIsRefusedWithTheRuleMessage() {
        List<String> out = generate("SEASON", "'status': 'A'", "{'op': 'batchgenerate'}");
        // A SEASON frequency gets the same message as a missing rule, and the operation is
        // cancelled on the line right after it.
        assertEquals("op batchgenerate cancelled", out.get(out.indexOf("message 请先维护基本信息中的“频度”和“期间起始规则”两字段的值。") + 1));
    }
}
