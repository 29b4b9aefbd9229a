/*
 * Runs the payroll business action import example. It checks that an existing action can be
 * updated, that a new one is saved, that the step type of an existing record cannot change, and
 * that a missing step type fails the row.
 */
package kd.swc.hsbs.formplugin.web.paybizaction;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class PayBizActionPluginTest {
    @Test
    void anImportMayNotChangeAStepType() throws IOException {
        List<String> out = Launcher.run(Files.readString(Path.of("examples/paybizaction-import.json")));
        // Record 1001 is updated with name 核算2.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_paybizaction 1001") && l.contains("name=核算2")), out.toString());
        // The new action PA09 appears in the output.
        assertTrue(out.stream().anyMatch(l -> l.contains("number=PA09")), out.toString());
        // Row 2 tries to change a step type and fails.
        assertTrue(out.contains("failed row 2: 步骤类型不允许更新。"), out.toString());
        // Row 4 gives no step type.
        assertTrue(out.contains("failed row 4: 请填写“步骤类型”。"), out.toString());
        // Two rows are saved and two fail.
        assertTrue(out.contains("import hsbs_paybizaction saved=2 failed=2"), out.toString());
    }
}
