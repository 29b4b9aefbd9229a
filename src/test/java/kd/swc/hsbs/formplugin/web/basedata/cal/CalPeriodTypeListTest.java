/*
 * Tests the period-type list and supplies the shared store and runner used by the other period
 * tests in this package. STORE seeds one monthly frequency, three period types and a payroll run
 * that references PT01's January period. run turns single quotes in a script into double quotes
 * before handing it to the launcher, so scripts need no escaped quotes. The tests cover submitting
 * types with empty period entries, maintaining disabled and enabled types, and the disable
 * confirm.
 */
package kd.swc.hsbs.formplugin.web.basedata.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CalPeriodTypeListTest {
    /**
     * PT01 has two periods, PT02 has none and PT03 is disabled. The bos_basedataref row, together
     * with hsas_payrun record 9201, makes period 3001 referenced, and bos_entityobject gives the
     * referencing entity the name shown in delete failures.
     */
    static final String STORE = """
            'store': {
              'hsbs_calfrequency': [{'id': 1001, 'number': 'M', 'type': 'MONTH', 'areatype': '1', 'enable': '1'}],
              'hsbs_calperiodtype': [
                {'id': 2001, 'number': 'PT01', 'areatype': '1', 'calfrequency': 1001, 'monthday': 1, 'enable': '1', 'status': 'A',
                 'periodnumbersubject': 'perioddate', 'periodnumberprefix': 'P', 'entryentity': [
                   {'id': 3001, 'periodnumber': 'P202401', 'periodname': '2024年1月', 'startdate': '2024-01-01', 'enddate': '2024-01-31'},
                   {'id': 3002, 'periodnumber': 'P202402', 'periodname': '2024年2月', 'startdate': '2024-02-01', 'enddate': '2024-02-29'}]},
                {'id': 2002, 'number': 'PT02', 'areatype': '1', 'calfrequency': 1001, 'monthday': 1, 'enable': '1', 'status': 'A'},
                {'id': 2003, 'number': 'PT03', 'areatype': '1', 'calfrequency': 1001, 'monthday': 1, 'enable': '0', 'status': 'A'}],
              'bos_basedataref': [{'id': 9001, 'basedata': 'hsbs_calperiod', 'refentity': 'hsas_payrun', 'refcol': 'calperiod'}],
              'bos_entityobject': [{'id': 'E1', 'number': 'hsas_payrun', 'name': '薪资核算任务'}],
              'hsas_payrun': [{'id': 9201, 'number': 'RUN1', 'calperiod': 3001}]
            }""";

    static List<String> run(String script) {
        // Every single quote is replaced, so values written in these scripts cannot contain an
        // apostrophe.
        return Launcher.run(script.replace('\'', '"'));
    }

    @Test
    void submitAsksAboutTypesWithoutPeriodsAndContinues() {
        // PT01 and PT02 are submitted. PT02 has no period rows, so a confirm form lists it and the
        // first submit is cancelled. Returning from the confirm runs submit again and saves PT02
        // with status B.
        List<String> out = run("{" + STORE + ", 'open': {'form': 'hsbs_calperiodtype', 'list': true},"
                + " 'steps': [{'select': 'list', 'rows': [0, 1]}, {'op': 'submit'}, {'return': true}]}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbp_operationconfirm") && l.contains("存在期间分录内容为空的单据，是否继续？")
                && l.contains("[\"PT02: 期间分录内容为空。\"]")), out.toString());
        assertTrue(out.indexOf("op submit cancelled") < out.indexOf("op submit ok"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_calperiodtype 2002") && l.contains("status=B")), out.toString());
    }

    @Test
    void maintenanceRefusesDisabledTypeAndOpensAnEnabledOne() {
        // Row 2 is the disabled PT03, so maintenance is refused with a tip. Row 0 is PT01, which
        // opens in edit mode on its own page.
        List<String> out = run("{" + STORE + ", 'open': {'form': 'hsbs_calperiodtype', 'list': true},"
                + " 'steps': [{'select': 'list', 'rows': [2]}, {'op': 'donothing_maintenance'},"
                + " {'select': 'list', 'rows': [0]}, {'op': 'donothing_maintenance'}]}");
        assertTrue(out.indexOf("tip 数据已为禁用状态，无法维护。") < out.indexOf("op donothing_maintenance cancelled"), out.toString());
        assertTrue(out.contains("open hsbs_calperiodtype EDIT page=page1_hsbs_calperiodtype_2001"), out.toString());
        // opened for maintenance: the referenced row stays locked, the other is editable, the row buttons show
        assertTrue(out.contains("enable periodname,enddate,startdate,periodyear,ratedate,paydate,perioddate[0]=false"), out.toString());
        assertTrue(out.contains("enable periodname,enddate,startdate,periodyear,ratedate,paydate,perioddate[1]=true"), out.toString());
        assertTrue(out.contains("visible addrow,delrow,saveperiodentity,cancel=true"), out.toString());
    }

    @Test
    void disableAsksFirst() {
        // The first disable is answered Cancel, so nothing is saved. The second is answered Yes
        // and saves exactly the two selected types, both with enable 0.
        List<String> out = run("{" + STORE + ", 'open': {'form': 'hsbs_calperiodtype', 'list': true},"
                + " 'steps': [{'select': 'list', 'rows': [0, 1]}, {'op': 'disable'}, {'answer': 'Cancel'},"
                + " {'op': 'disable'}, {'answer': 'Yes'}]}");
        assertTrue(out.contains("confirm disable 禁用选中的2行记录，将导致被禁用的期间类型下的所有期间将不可再用（已经被引用的不受影响），是否继续？"),
                out.toString());
        assertTrue(out.stream().filter(l -> l.startsWith("saved hsbs_calperiodtype")).allMatch(l -> l.contains("enable=0"))
                && out.stream().filter(l -> l.startsWith("saved hsbs_calperiodtype")).count() == 2, out.toString());
    }
}
