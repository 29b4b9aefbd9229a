/*
 * Checks that each do-nothing operation on the tips form flips the label text and the visibility
 * of the tips panel.
 */
package kd.swc.hsbs.formplugin.web.basedata.tips;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class TipsSetEditTest {
    @Test
    void theLabelTogglesTheTipsPanel() {
        List<String> out = Launcher.run("{ \"open\": { \"form\": \"hsbs_tipsset\" }, \"steps\": [ { \"op\": \"donothing_tips\" }, { \"op\": \"donothing_tips\" } ] }");
        // The form opens with the panel visible. After each operation reports ok, the label and
        // panel flip, so two operations return the form to its opening state.
        assertEquals(List.of("text labvisible=收起", "visible tipscontentap=true", "op donothing_tips ok", "text labvisible=展开",
                "visible tipscontentap=false", "op donothing_tips ok", "text labvisible=收起", "visible tipscontentap=true"), out.subList(1, 9));
    }
}
