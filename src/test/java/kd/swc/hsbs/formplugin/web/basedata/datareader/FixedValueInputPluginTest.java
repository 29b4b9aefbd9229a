/*
 * Opens the fixed value input form for a BigDecimal filter type. It checks that only the numeric
 * field is shown and required, and that confirming with no value is refused. It also checks that
 * 1E+3 is returned as the plain text 1000, together with the data type and an ok click status.
 */
package kd.swc.hsbs.formplugin.web.basedata.datareader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class FixedValueInputPluginTest {
    @Test
    void returnsTheNumberAsPlainTextAndRefusesAnEmptyValue() {
        List<String> out = Launcher.run("{'open': {'form': 'hsbs_fixedvalueinput', 'params': {'filterDataType': 'BigDecimal'}},"
                + " 'steps': [{'set': 'numeralvalue', 'value': null}, {'click': 'btnok'}, {'set': 'numeralvalue', 'value': '1E+3'}, {'click': 'btnok'}]}");
        assertEquals(List.of("visible numeralvalue=true", "visible textvalue,datevalue=false", "mustinput numeralvalue=true"), out.subList(1, 4));
        assertEquals("error 请填写固定值。", out.get(out.indexOf("value numeralvalue=null") + 1));
        assertTrue(out.contains("return {\"fixedvalue\":\"1000\",\"dataType\":\"BigDecimal\",\"clickStatus\":\"ok\"}"), out.toString());
    }
}
