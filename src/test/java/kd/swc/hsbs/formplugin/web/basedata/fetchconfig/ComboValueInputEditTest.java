/*
 * Opens the combo value input form with two parameter sets and checks what it shows and what it
 * returns on OK. An Enum field compared with in gets a multi-select combo. The result-fetch-config
 * caller with a Date type gets a single combo that defaults to its first option.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class ComboValueInputEditTest {
    @Test
    void enumValuesArePickedSeveralAtATimeForIn() {
        List<String> out = Launcher.run("{'open': {'form': 'hsbs_combovalueinput', 'params': {'field': 'comparevaluetext', 'fieldType': 'Enum',"
                + " 'compareType': 'in', 'fetchSource': 'hsbs_demosrc', 'fieldCode': 'status', 'compareValue': 'A'}},"
                + " 'steps': [{'set': 'mulcombofield', 'value': ',A,B,'}, {'click': 'btnok'}]}");
        assertTrue(out.containsAll(List.of("visible mulcombofield=true", "combo mulcombofield=[A:Active, B:Blocked]", "value mulcombofield=A")),
                out.toString());
        // The ',A,B,' multi-select value comes back with ';' between the two codes and between
        // their display names.
        assertTrue(out.contains("return {\"dataType\":\"Enum\",\"name\":\"Active;Blocked\",\"clickStatus\":\"ok\",\"value\":\"A;B\"}"), out.toString());
    }

    @Test
    void resultStrategyDefaultsByDataType() {
        List<String> out = Launcher.run("{'open': {'form': 'hsbs_combovalueinput', 'params': {'from': 'resultFetchConfig', 'dataType': 'Date'}},"
                + " 'steps': [{'click': 'btnok'}]}");
        // Unlike the Enum case, this return has no dataType key, and name and value both hold the
        // chosen option code.
        assertTrue(out.containsAll(List.of("combo combofield=[1:取最新, 2:取最早]", "value combofield=1", "return {\"name\":\"1\",\"value\":\"1\"}")),
                out.toString());
    }
}
