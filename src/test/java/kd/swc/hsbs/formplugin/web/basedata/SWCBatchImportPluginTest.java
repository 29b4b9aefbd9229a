/*
 * Imports two modify-reason rows through Launcher and checks two things: the import form keeps
 * both mode radio fields disabled, and both rows save, including the one without a name.
 */
package kd.swc.hsbs.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SWCBatchImportPluginTest {
    @Test
    void importKeepsTheModeOptionsLockedAndSavesTheRows() {
        List<String> out = Launcher.run("""
                { "import": { "form": "hsbs_bankaccmodreason", "rows": [ {"number": "R1", "name": "Lost card"}, {"number": "R2"} ] } }""");
        assertEquals("enable radiofield1,radiofield2=false", out.get(2));
        assertEquals("import hsbs_bankaccmodreason saved=2 failed=0", out.get(5));
    }
}
