/*
 * Runs the paybizproc-list example and checks both the list command that opens the flowchart and
 * the XML graph the designer draws from it.
 */
package kd.swc.hsbs.formplugin.web.basedata.paybizproc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class PayBizProcListTest {
    @Test
    void oneSelectedProcessOpensItsFlowchartAndItsDesignerDrawsIt() throws IOException {
        List<String> out = PayBizProcEditTest.run("paybizproc-list.json");
        // two rows selected: the operation passes and nothing opens
        assertEquals("op donothing_viewflow ok", out.get(3));
        assertTrue(out.get(4).startsWith("showform hsbs_paybizflowchart"), out.get(4));
        String xml = out.stream().filter(l -> l.startsWith("designer graph_xml=")).findFirst().orElse("");
        // The two task nodes sit on the same y, 400 apart in x: 538.5 - 138.5 = 400.
        assertTrue(xml.contains("id=\"hsbs_paybizflowchart_AutoTask1\" value=\"核算\"") && xml.contains("x=\"138.5\" y=\"130.0\""), xml);
        assertTrue(xml.contains("id=\"hsbs_paybizflowchart_AutoTask2\" value=\"审核\"") && xml.contains("x=\"538.5\" y=\"130.0\""), xml);
        assertTrue(xml.contains("EndNoneEvent_TRAVERSED;whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;\" type=\"EndNoneEvent\""), xml);
        // SequenceFlow4 is present but SequenceFlow5 is not, so the graph has no fifth flow.
        assertTrue(xml.contains("SequenceFlow4") && !xml.contains("SequenceFlow5"), xml);
        assertTrue(out.contains("tip 暂不支持下载流程图。"), out.toString());
    }
}
