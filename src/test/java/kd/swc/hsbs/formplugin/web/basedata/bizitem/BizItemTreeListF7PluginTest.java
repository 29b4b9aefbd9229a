/*
 * Checks the business item tree-list picker from a stored script. It checks the tree root and the
 * used categories, that clicking a node filters the list by that category, that the root filters
 * by every shown node, and that the picked item id is returned. The second test removes the
 * filterLeftTree parameter and then expects an unused category node as well.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizItemTreeListF7PluginTest {
    @Test
    void treeShowsUsedCategoriesAndANodeFiltersTheList() throws Exception {
        List<String> out = Launcher.run(Files.readString(Path.of("examples/bizitem-treelistf7.json")));
        assertEquals(List.of("tree treeview node /100000 业务项目类别", "tree treeview node 100000/1 Pay",
                "tree treeview node 100000/2 Welfare", "tree treeview focus 100000"), out.subList(1, 5));
        // Clicking node 2 filters to category 2 and lists BI02; clicking the root 100000
        // afterwards filters on all three node ids.
        int click = out.indexOf("tree treeview click 2");
        assertEquals(List.of("filter bizitemcategory.id in [2]", "row 0 number=BI02 name=Meal allowance bizitemcategory=2(02)",
                "tree treeview click 100000"), out.subList(click + 2, click + 5));
        assertTrue(out.contains("filter bizitemcategory.id in [100000, 1, 2]"), out.toString());
        assertTrue(out.contains("return [11]"), out.toString());
    }

    @Test
    void withoutTheParameterEveryCategoryIsATreeNode() throws Exception {
        String script = Files.readString(Path.of("examples/bizitem-treelistf7.json")).replace("\"filterLeftTree\": \"1\"", "");
        List<String> out = Launcher.run(script);
        assertTrue(out.contains("tree treeview node 100000/3 Attendance"), out.toString());
    }
}
