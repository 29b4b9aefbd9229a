/*
 * Opens and saves a business item category from a stored script, and checks that record 1 is
 * stored with the name Pay items.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizItemCatagoryEditTest {
    @Test
    void categoryFormOpensAndSavesWithTheBaseBehaviour() throws Exception {
        List<String> out = Launcher.run(Files.readString(Path.of("examples/bizitemcategory-edit.json")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizitemcategory 1 ") && l.contains("name=Pay items")),
                out.toString());
    }
}
