/*
 * Checks the hsbs_bizitemprop form for a new property. OPEN sets enable, switches the data type to
 * text and back to numeric, sets scale 1 and a min of 2.55, and takes its remaining steps through
 * %s.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitemprop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizItemPropEditTest {
    private static final String OPEN = """
            { "store": { "hsbs_datatype": [ { "id": 1010, "number": "NUM" }, { "id": 1030, "number": "TXT" } ] },
              "open": { "form": "hsbs_bizitemprop", "status": "ADDNEW" },
              "steps": [ { "set": "enable", "value": "10" }, { "set": "datatype", "value": 1030 }, { "set": "datatype", "value": 1010 },
                         { "set": "scalelimit", "value": "1" }, { "set": "inputminval", "value": "2.55" }, %s ] }""";

    @Test
    void numericBoundsAreCheckedAndStoredWithTheirNullFlags() {
        List<String> out = Launcher.run(OPEN.formatted("""
                { "set": "inputmaxval", "value": "abc" }, { "op": "save" }, { "set": "inputmaxval", "value": "" }, { "op": "save" }"""));
        int text = out.indexOf("value datatype=1030(TXT)");
        // Switching to text makes length required, marks scale required and then not required, and
        // shows the length field.
        assertEquals(List.of("mustinput datalength=true", "mustinput scalelimit=true", "mustinput scalelimit=false",
                "visible datalength=true"), out.subList(text + 1, text + 5));
        int minimum = out.indexOf("value inputminval=2.55");
        // 2.55 has two decimals against scale 1, so the error comes two lines after the value.
        assertEquals("error 最小输入值不符合小数位数限制。", out.get(minimum + 2));
        assertTrue(out.contains("fieldtip inputmaxval=请输入数值（10位小数以内）或空。"), out.toString());
        // abc as the max cancels the save; an empty max then saves with ismaxvalnull 1, and the
        // min of 2.55 saves with isminvalnull 0.
        int refused = out.indexOf("tip 请按要求填写“最大输入值”。");
        assertEquals("op save cancelled", out.get(refused + 1));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizitemprop") && l.contains("minvalue=2.55")
                && l.contains("isminvalnull=0") && l.contains("ismaxvalnull=1")), out.toString());
        // After the save, the min shows as 2.6 at scale 1, four lines before the refresh.
        assertEquals("value inputminval=2.6", out.get(out.indexOf("op refresh ok") - 4));
    }
}
