/*
 * Replays a stored script against the hsbs_bizdatabillparam page. It checks how a tree node's
 * parameter page opens, when a save is refused because nothing changed, when cancel asks before
 * dropping edits, and when a save is followed by a success message.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizdatabillparam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizDataBillParameterEditTest {
    @Test
    void storedNodeOpensInViewAndAsksBeforeDroppingEditsEvenAfterANewNode() throws IOException {
        // the tree first shows the never-saved node 67890, then the stored node 12345
        List<String> out = Launcher.run(Files.readString(Path.of("examples/bizdatabillparam.json")));
        // The stored node's page opens with reset visible, save and cancel hidden, status VIEW and
        // the stored controltypegroup value 1.
        int stored = out.indexOf("open hsbs_bizdatabillparam ADDNEW page=page3");
        assertEquals(List.of("visible barreset=true", "visible barsave,barcancel=false", "status VIEW", "value controltypegroup=1"),
                out.subList(stored + 1, stored + 5));
        assertTrue(out.contains("tip 参数设置未发生变化，无需保存。"), out.toString());
        int cancel = out.indexOf("op cancel ok");
        assertTrue(out.get(cancel + 1).startsWith("confirm confirm_call_not_save "), out.toString());
        int save = out.indexOf("op save ok");
        // The line before a successful save must carry the edited value 2 as JSON parameter data.
        assertTrue(out.get(save - 1).contains("paramdata={\"controltypegroup\":\"2\"}"), out.get(save - 1));
        // Four lines after the first successful save there must be no success line, while the same
        // offset after the last save holds it.
        assertTrue(!out.get(save + 4).startsWith("success"), "no success message when the node had a stored value");
        assertEquals("success 保存成功。", out.get(out.lastIndexOf("op save ok") + 4));
    }
}
