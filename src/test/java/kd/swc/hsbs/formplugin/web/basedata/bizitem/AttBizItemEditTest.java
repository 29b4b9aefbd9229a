/*
 * Checks the hsbs_attbizitem edit form against an inline store holding two data types, one country
 * and one enabled numeric attendance item with scale 2 and bounds 0 to 8. One test opens that item
 * and checks the offered consume method, the locked key fields, bounds shown at two decimals,
 * refusal of a bound with more decimals than the scale, and the saved values. The other test
 * starts a new text item and checks its consume methods and its length rule.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class AttBizItemEditTest {
    /**
     * A JSON fragment without outer braces, so each test wraps it together with its own open and
     * steps parts.
     */
    private static final String STORE = """
            "store": { "hsbs_datatype": [ { "id": 1010, "number": "NUM" }, { "id": 1030, "number": "TXT" } ],
                       "bd_country": [ { "id": 7, "number": "CN" } ],
                       "hsbs_bizitem": [ { "id": 21, "number": "AT01", "classification": "1", "datatype": 1010, "scalelimit": "2",
                                           "minvalue": 0, "maxvalue": 8, "enable": "1", "areatype": "1", "country": 7 } ] }""";

    @Test
    void enabledItemShowsBoundsAtItsScaleAndLocksKeyFields() {
        List<String> out = Launcher.run("{" + STORE + """
                , "open": { "form": "hsbs_attbizitem", "pk": 21 },
                  "steps": [ { "set": "areatype", "value": "2" }, { "set": "inputmaxval", "value": "8.125" },
                             { "set": "inputmaxval", "value": "7.5" }, { "set": "country", "value": 7 }, { "op": "save" } ] }""");
        assertTrue(out.contains("combo consumemethod=[5:汇总]"), out.toString());
        assertTrue(out.contains("enable datatype,datalength,number,attitemtype,consumemethod=false"), out.toString());
        // Bounds 0 and 8 at scale 2 show as 0.00 and 8.00, and the tip on the min field is cleared
        // between the two lines.
        assertEquals(List.of("value inputminval=0.00", "fieldtip inputminval cleared", "value inputmaxval=8.00"),
                out.subList(out.indexOf("value inputminval=0.00"), out.indexOf("value inputminval=0.00") + 3));
        // 8.125 has three decimals against scale 2, so the error appears two lines after the
        // value.
        assertEquals("error 最大输入值不符合小数位数限制。", out.get(out.indexOf("value inputmaxval=8.125") + 2));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizitem 21") && l.contains("maxvalue=7.5")
                && l.contains("country=7")), out.toString());
        // The saved max of 7.5 is shown again as 7.50 at scale 2.
        assertTrue(out.contains("value inputmaxval=7.50"), out.toString());
    }

    @Test
    void textTypeOffersLatestOrEarliestAndRejectsNonPositiveLength() {
        List<String> out = Launcher.run("{" + STORE + """
                , "open": { "form": "hsbs_attbizitem", "status": "ADDNEW" },
                  "steps": [ { "set": "enable", "value": "10" }, { "set": "datatype", "value": 1030 },
                             { "set": "datalength", "value": -5 } ] }""");
        assertTrue(out.contains("combo consumemethod=[1:最新, 2:最早]"), out.toString());
        assertTrue(out.contains("mustinput datalength=true"), out.toString());
        // A length of -5 is replaced by null on the next line.
        assertEquals("value datalength=null", out.get(out.indexOf("value datalength=-5") + 1));
    }
}
