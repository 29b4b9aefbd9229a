/*
 * Checks that the move-to dialog returns the entered row number with an ok status and closes only
 * after returning it.
 */
package kd.swc.hsbs.formplugin.web.view.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CalItemMoveToPluginTest {
    @Test
    void okReturnsTheRowNumberAndCloses() {
        List<String> out = Launcher.run("{\"open\": {\"form\": \"hsbs_viewitemmoveto\"},"
                + " \"steps\": [{\"set\": \"rownumber\", \"value\": 2}, {\"click\": \"btnok\"}]}");
        int ret = out.indexOf("return {\"rownumber\":2,\"clickStatus\":\"ok\"}");
        assertTrue(ret > 0 && out.indexOf("close hsbs_viewitemmoveto") > ret, out.toString());
    }
}
