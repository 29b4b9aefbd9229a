/*
 * Opens saved group 1 and runs enable, which must end in ok with no line starting with refused or
 * failed.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class FetchItemGroupEditTest {
    @Test
    void opensWithoutUnsavedChanges() {
        List<String> out = Launcher.run("{'store': {'hsbs_fetchitemgroup': [{'id': 1, 'number': 'G1', 'name': 'Pay'}]},"
                + " 'open': {'form': 'hsbs_fetchitemgroup', 'pk': 1}, 'steps': [{'op': 'enable'}]}");
        assertTrue(out.contains("op enable ok"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("refused") || l.startsWith("failed")), out.toString());
    }
}
