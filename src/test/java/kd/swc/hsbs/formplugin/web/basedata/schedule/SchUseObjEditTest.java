/*
 * Holds the applicable-object form tests together with the shared fixture that the other schedule
 * tests reuse. store builds the common records, and run converts a single-quoted script for
 * Launcher.run, which returns the output lines. The tests check that picking an entity object
 * fills the entity code, that a task definition whose class is not a SwcBizAbstractTask is
 * reported, and that a preset record refuses to save.
 */
package kd.swc.hsbs.formplugin.web.basedata.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;
import kd.swc.hsbp.business.schedule.SwcBizAbstractTask;

class SchUseObjEditTest {
    /** A business task, as the scheduler would run it. */
    public static class PayRunTask extends SwcBizAbstractTask {
        /**
         * An empty body is enough here. The tests depend only on the class extending
         * SwcBizAbstractTask and being named by task definition 555.
         */
        @Override
        public void execute(Map<String, Object> params) {
        }
    }

    /**
     * This is the shared store with no extra records.
     */
    static final String STORE = store("");

    /** The applicable objects with their entity object and task definitions, and these records besides. */
    static String store(String extra) {
        // The text block leaves the store object open, so extra is appended before the closing
        // brace and must be empty or begin with ", ". Object 702 has no entity object or task
        // definition, and 703 is preset.
        return """
            'store': {
              'bos_entityobject': [{'id': 'E1', 'number': 'hsas_payrun', 'name': '薪资核算任务'}],
              'sch_taskdefine': [
                {'id': 555, 'number': 'TD1', 'classname': 'kd.swc.hsbs.formplugin.web.basedata.schedule.SchUseObjEditTest$PayRunTask'},
                {'id': 556, 'number': 'TD2', 'classname': 'java.util.ArrayList'}],
              'hsbs_schuseobj': [
                {'id': 701, 'number': 'U1', 'useobj': 'E1', 'entity': 'hsas_payrun', 'fieldkey': 'schplancfg', 'taskdefine': 555, 'enable': '1'},
                {'id': 702, 'number': 'U2', 'entity': 'hsbs_nosuch', 'fieldkey': 'x', 'enable': '1'},
                {'id': 703, 'number': 'P', 'entity': 'hsas_payrun', 'issyspreset': true, 'enable': '1'}]
            """ + extra + "}";
    }

    /**
     * Scripts are written with single quotes, and every one is turned into a double quote. A value
     * therefore cannot contain an apostrophe.
     */
    static List<String> run(String script) {
        return Launcher.run(script.replace('\'', '"'));
    }

    @Test
    void entityFollowsThePickedObjectAndTaskClassIsChecked() {
        // The steps pick E1, then task definition 555, then clear the entity object, then pick
        // definition 556, whose class is ArrayList.
        List<String> out = run("{" + STORE + ", 'open': {'form': 'hsbs_schuseobj'}, 'steps': [{'set': 'useobj', 'value': 'E1'},"
                + " {'set': 'taskdefine', 'value': 555}, {'set': 'useobj', 'value': null}, {'set': 'taskdefine', 'value': 556}]}");
        // indexOf matches whole lines, so "value entity=" finds only the cleared value. The code
        // filled from E1 must appear before the clear.
        assertTrue(out.indexOf("value entity=hsas_payrun") < out.indexOf("value entity="), out.toString());
        assertTrue(out.contains("message 类名java.util.ArrayList没有实现接口kd.swc.hsbp.business.schedule.SwcBizAbstractTask。"), out.toString());
        // Only definition 556 produces a message, which means 555's class passes the check.
        assertTrue(out.stream().filter(l -> l.startsWith("message ")).count() == 1, out.toString());
        assertTrue(out.contains("form enable=10"), out.toString());
    }

    @Test
    void presetRecordCannotBeSaved() {
        // The test opens preset object 703 and tries to save it.
        List<String> out = run("{" + STORE + ", 'open': {'form': 'hsbs_schuseobj', 'pk': 703}, 'steps': [{'op': 'save'}]}");
        assertTrue(out.contains("error 系统预置数据不可修改。") && out.contains("op save cancelled"), out.toString());
        assertFalse(out.stream().anyMatch(l -> l.startsWith("saved ")), out.toString());
    }
}
