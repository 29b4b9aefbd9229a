/*
 * Runs the business-item export scenario in examples/attbizitem-export.json through Launcher and
 * checks the scale limit and the min and max bounds on two of its output lines.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class AttBizItemExportPluginTest {
    @Test
    void boundsAreWrittenAtTheItemScaleUnlessFlaggedEmpty() throws Exception {
        List<String> out = Launcher.run(Files.readString(Path.of("examples/attbizitem-export.json")));
        // An empty value after "=" means nothing was written.
        assertTrue(out.get(3).contains(" scalelimit=2 inputminval= inputmaxval=3.14 "), out.toString());
        assertTrue(out.get(4).contains(" scalelimit= inputminval=1.0000000000 inputmaxval= "), out.toString());
    }
}
