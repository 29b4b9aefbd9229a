/*
 * Checks the hsbs_onholdmsgcfg form against three msg_template records, of which two belong to
 * hsas_onholdbill and one to another entity. The scene combo, the template F7 filter and the
 * template text all follow from the chosen scene, and a picked template can set the scene in turn.
 */
package kd.swc.hsbs.formplugin.web.basedata.onholdmsgcfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class OnHoldMsgConfigEidtTest {
    /**
     * steps is a JSON array inserted into the script by formatted; T3 has a different msgentity
     * and no msgtemplate text.
     */
    private static List<String> run(String steps) {
        return Launcher.run("""
                { "store": { "msg_template": [
                    {"id": 1, "number": "T1", "msgentity": "hsas_onholdbill", "msgscene": "hold", "msgscenename": "停发", "msgtemplate": "Pay of {name} held"},
                    {"id": 2, "number": "T2", "msgentity": "hsas_onholdbill", "msgscene": "release", "msgscenename": "解除", "msgtemplate": "Pay released"},
                    {"id": 3, "number": "T3", "msgentity": "other", "msgscene": "x", "msgscenename": "X"} ] },
                  "open": { "form": "hsbs_onholdmsgcfg" }, "steps": %s }""".formatted(steps));
    }

    @Test
    void scenesComeFromHeldPayTemplatesAndTheTemplateOfTheSceneFillsTheText() {
        List<String> out = run("[ { \"set\": \"msgscene\", \"value\": \"hold\" }, { \"f7\": \"msgtemplate\" }, { \"pick\": [1] } ]");
        assertTrue(out.get(1).startsWith("combo msgscene=") && out.get(1).contains("hold:停发") && out.get(1).contains("release:解除")
                && !out.get(1).contains("x:"), out.get(1));
        assertTrue(out.containsAll(List.of("filter msgscene = hold", "filter msgentity = hsas_onholdbill")), out.toString());
        // Only T1 has both scene hold and entity hsas_onholdbill, so exactly one row is offered.
        assertEquals(1, out.stream().filter(l -> l.startsWith("row ")).count(), out.toString());
        assertTrue(out.contains("form msgtemplatecontent=Pay of {name} held"), out.toString());
    }

    @Test
    void anotherSceneDropsTheTemplateAndAPickWithoutSceneFillsTheScene() {
        // No scene is set before the pick, so picking template 1 fills msgscene with its scene,
        // hold.
        List<String> out = run("[ { \"click\": \"msgtemplatecontent\" }, { \"pick\": [1] }, { \"set\": \"msgscene\", \"value\": \"release\" } ]");
        assertTrue(out.contains("filter msgentity = hsas_onholdbill") && out.contains("value msgscene=hold"), out.toString());
        int change = out.indexOf("value msgscene=release");
        // The two lines right after the scene change clear the template and then its content, in
        // that order.
        assertEquals(List.of("value msgtemplate=null", "value msgtemplatecontent=null"), out.subList(change + 1, change + 3));
    }
}
