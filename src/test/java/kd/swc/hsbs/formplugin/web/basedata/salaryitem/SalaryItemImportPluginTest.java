/*
 * Imports the salaryitem-import example and checks defaults for missing fields and the refusal of
 * a row with no name.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryitem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalaryItemImportPluginTest {
    @Test
    void rowsWithoutLengthPrecisionOrRoundingAreImportedWithTheTypeDefaults() throws Exception {
        List<String> out = Launcher.run(Files.readString(Path.of("examples/salaryitem-import.json")));
        // SI10 has no length or precision and is saved with datalength 0 and no precision.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_salaryitem") && l.contains("number=SI10")
                && l.contains("datalength=0") && l.contains("dataprecision=null")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_salaryitem") && l.contains("number=SI11")
                && l.contains("ispayoutitem=0") && l.contains("taxtag=2")), out.toString());
        assertTrue(out.contains("failed row 3: 请填写“name”。"), out.toString());
        // Two rows are saved; row 3 fails because name is missing.
        assertTrue(out.contains("import hsbs_salaryitem saved=2 failed=1"), out.toString());
    }
}
