/*
 * Imports business items from a stored script and checks that number is the only update key
 * offered, with one row saved and one failed.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizItemImportPluginTest {
    @Test
    void onlyTheNumberIsOfferedAsUpdateKey() throws Exception {
        List<String> out = Launcher.run(Files.readString(Path.of("examples/bizitem-import.json")));
        assertTrue(out.contains("combo keyfields=number(编码)"), out.toString());
        assertTrue(out.contains("import hsbs_bizitem saved=1 failed=1"), out.toString());
    }
}
