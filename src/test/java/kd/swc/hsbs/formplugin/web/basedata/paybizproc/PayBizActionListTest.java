/*
 * Runs the paybizaction-list example through PayBizProcEditTest.run, checking the disable and
 * submit results of the pay step list.
 */
package kd.swc.hsbs.formplugin.web.basedata.paybizproc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class PayBizActionListTest {
    @Test
    void presetStepsAreNotDisabledAndStepTypeErrorsAreDropped() throws IOException {
        List<String> out = PayBizProcEditTest.run("paybizaction-list.json");
        // Disabling the preset id is refused and cancelled, so that record is never saved, while
        // 1001 is saved with enable=0.
        assertTrue(out.contains("error 不可禁用系统预置数据。") && out.contains("item tbldisable cancelled"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("saved hsbs_paybizaction 1139088596750377984")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_paybizaction 1001") && l.contains("enable=0")), out.toString());
        // One submit is refused for a missing step type, yet the batch result still reports
        // success with no errors.
        assertTrue(out.contains("op submit failed: 请填写“步骤类型”。"), out.toString());
        assertTrue(out.contains("result submit success=true message= errors=0"), out.toString());
    }
}
