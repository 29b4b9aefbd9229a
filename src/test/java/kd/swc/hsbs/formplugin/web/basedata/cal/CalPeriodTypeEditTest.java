/*
 * Checks the maintenance form of period type PT01, which starts with monthly periods for January
 * and February 2024, and whose January period is referenced by a payroll run in the shared store.
 * maintain selects PT01 in the list, runs the maintenance operation and appends the caller's
 * steps; the generation tests reuse it too. The tests cover batch generation of further months,
 * deleting referenced rows, date overlap and duplicate names on save, and the unlocking done by
 * the edit operation when the form is opened from the number link.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CalPeriodTypeEditTest {
    /** The period type PT01 opened for maintenance from the list, then these steps. */
    static List<String> maintain(String steps) {
        // steps is a comma-separated list of step objects in single-quoted JSON, placed after the
        // maintenance step.
        return CalPeriodTypeListTest.run("{" + CalPeriodTypeListTest.STORE + ", 'open': {'form': 'hsbs_calperiodtype', 'list': true},"
                + " 'steps': [{'select': 'list', 'rows': [0]}, {'op': 'donothing_maintenance'}, " + steps + "]}");
    }

    @Test
    void batchGenerationAddsConsecutiveMonthsAndShowsTheResult() {
        // A start of 2024-03-01 with row count 2 adds March and April after the two stored rows,
        // so the new rows are entryentity[2] and entryentity[3].
        List<String> out = maintain("{'op': 'batchgenerate'}, {'set': 'startdate', 'value': '2024-03-01'},"
                + " {'set': 'rowcount', 'value': 2}, {'op': 'batchgenerate'}");
        // The dialog's params carry the type's month day and the last existing period, February
        // 2024.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbs_calperiodgenerate") && l.contains("\"monthday\":1")
                && l.contains("{\"enddate\":\"2024-02-29\",\"startdate\":\"2024-02-01\"}")), out.toString());
        int first = out.indexOf("value entryentity[2].startdate=2024-03-01");
        assertTrue(first > 0, out.toString());
        // Row 2 gets its fields in this order. With periodnumbersubject perioddate and prefix P,
        // 2024-03-01 yields P202403, used for both number and name. The rate and pay dates fall on
        // the period's end.
        assertEquals(List.of("value entryentity[2].enddate=2024-03-31", "value entryentity[2].periodcalfrequency=1001(M)",
                "value entryentity[2].periodyear=2024-01-01", "value entryentity[2].perioddate=2024-03-01",
                "value entryentity[2].ratedate=2024-03-31", "value entryentity[2].paydate=2024-03-31",
                "value entryentity[2].periodnumber=P202403", "value entryentity[2].periodname=P202403",
                "value entryentity[3].startdate=2024-04-01", "value entryentity[3].enddate=2024-04-30"), out.subList(first + 1, first + 11));
        // The result form is given the last generated period, April.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbs_generateresult") && l.contains("\"title\":\"操作成功\"")
                && l.contains("\"lastPeriod\":{\"startdate\":\"2024-04-01\",\"enddate\":\"2024-04-30\"}")), out.toString());
        // Once periods are generated, the frequency, start-rule, country and area fields are
        // disabled together.
        assertTrue(out.contains("enable calfrequency,monthday,halfmonthfirstday,halfmonthsecday,weekday,country,areatype=false"), out.toString());
    }

    @Test
    void referencedRowsAreNotDeleted() {
        // Row 0 (P202401) is referenced by the payroll run in STORE. So of the two selected rows
        // only row 1 is deleted, and the result counts one success and one failure, naming the
        // referencing entity and field.
        List<String> out = maintain("{'select': 'entryentity', 'rows': [0, 1]}, {'op': 'deleteentry'}, {'answer': 'Yes'}");
        assertTrue(out.contains("confirm deleteentry 你已选择2条记录，删除后不可恢复，是否继续？"), out.toString());
        assertTrue(out.contains("delete entryentity[1] rows=[1]"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbp_operationresult") && l.contains("共2条记录，删除成功1条，失败1条。")
                && l.contains("P202401：存在引用不能被删除，“薪资核算任务”的字段“calperiod”引用了此资料数据。")), out.toString());
    }

    @Test
    void overlappingDateIsClearedAndDuplicateNamesStopTheSave() {
        // A new row 2 starting 2024-02-15 overlaps February, so the clash is reported and the date
        // is set again to March. The row is first named like row 1, so the first entrysave fails
        // on the duplicate name; renaming it lets the second save through.
        List<String> out = maintain("{'op': 'newentry'}, {'set': 'startdate', 'row': 2, 'value': '2024-02-15'}, {'answer': 'Yes'},"
                + " {'set': 'startdate', 'row': 2, 'value': '2024-03-01'}, {'set': 'enddate', 'row': 2, 'value': '2024-03-31'},"
                + " {'set': 'periodname', 'row': 2, 'value': '2024年2月'}, {'op': 'entrysave'}, {'close': true},"
                + " {'set': 'periodname', 'row': 2, 'value': '2024年3月'}, {'op': 'entrysave'}");
        assertTrue(out.contains("message 填入的期间开始日期与分录中已存在的第2行期间的起止日期2024-02-01至2024-02-29重叠，请重新填入其他值。"),
                out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbp_operationresult") && l.contains("共1张单据，保存成功0张，失败1张。")
                && l.contains("PT01 期间信息第2,3行， 期间名称重复: 2024年2月。")), out.toString());
        // The saved line carries the new row with an empty period number, while its year, period,
        // rate and pay dates are derived from the March start and end dates.
        String saved = out.stream().filter(l -> l.startsWith("saved hsbs_calperiodtype 2001")).findFirst().orElse("");
        assertTrue(saved.contains("periodname=2024年3月, periodnumber=, startdate=2024-03-01, enddate=2024-03-31, periodyear=2024-01-01,"
                + " perioddate=2024-03-01, ratedate=2024-03-31, paydate=2024-03-31"), out.toString());
        // a successful save reloads the form read-only
        assertTrue(out.indexOf("visible maintenance=true") > out.indexOf("op entrysave ok"), out.toString());
    }

    @Test
    void editingFromTheNumberLinkUnlocksRowsAndBatchGeneration() {
        // Opening PT01 from its number link instead of the maintenance operation shows maintenance
        // and hides batch generation. The edit operation then swaps them and unlocks row 1.
        List<String> out = CalPeriodTypeListTest.run("{" + CalPeriodTypeListTest.STORE + ", 'open': {'form': 'hsbs_calperiodtype', 'list': true},"
                + " 'steps': [{'hyperlink': 'number', 'row': 0}, {'op': 'donothing_editentry'}]}");
        int edit = out.indexOf("op donothing_editentry ok");
        assertTrue(out.subList(0, edit).contains("visible batchgenerate=false") && out.subList(0, edit).contains("visible maintenance=true"),
                out.toString());
        assertTrue(out.subList(edit, out.size()).containsAll(List.of("visible maintenance=false", "visible batchgenerate=true",
                "enable periodname,enddate,startdate,periodyear,ratedate,paydate,perioddate[1]=true")), out.toString());
    }
}
