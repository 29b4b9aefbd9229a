/*
 * Opens the structure tag list with a category tree. It checks how the tree is drawn under a
 * synthetic root, which category ids filter the tags when a node is clicked, what expanding a node
 * lists, and the level filter applied to each category picker in the list filter. Categories form
 * levels 1 to 3: Fixed, then Base, then the leaves Salary and Allowance.
 */
package kd.swc.hsbs.formplugin.web.treelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class StruCatTreeListPluginTest {
    @Test
    void categoryTreeFiltersTagsByTheLeavesUnderTheClickedNode() {
        // The steps click node 2 and then leaf 3, expand node 2, and then open the F7 pickers of
        // two filter fields.
        List<String> out = Launcher.run("""
                { "store": { "hsbs_struinscategory": [ {"id": 1, "name": "Fixed", "categorylevel": "1"}, {"id": 2, "name": "Base", "categorylevel": "2", "parent": 1},
                               {"id": 3, "name": "Salary", "categorylevel": "3", "parent": 2}, {"id": 4, "name": "Allowance", "categorylevel": "3", "parent": 2} ],
                             "hsbs_struinstag": [ {"id": 11, "number": "I1", "struinscategory": 3}, {"id": 12, "number": "I2", "struinscategory": 4} ] },
                  "open": { "form": "hsbs_struinstag", "list": true },
                  "steps": [ { "node": "2", "tree": "treeview" }, { "node": "3", "tree": "treeview" }, { "expand": "2" },
                             { "filterf7": "struinscategoryl2.name" }, { "filterf7": "struinscategory.id" } ] }""");
        // A root node 100000 labelled 薪酬构成标签 is added above the level-1 categories and gets the
        // focus. Each node line gives parent/id then name.
        assertEquals(List.of("tree treeview node /100000 薪酬构成标签", "tree treeview node 100000/1 Fixed", "tree treeview node 1/2 Base",
                "tree treeview node 2/3 Salary", "tree treeview node 2/4 Allowance", "tree treeview focus 100000"), out.subList(1, 7));
        // The tag filter is checked right after the leaf click.
        int leaf = out.indexOf("tree treeview click 3");
        // Clicking leaf 3 filters the tags to category 3 and shows tag I1.
        assertEquals(List.of("filter struinscategory.id in [3]", "row 0 number=I1 name= struinscategory=3()"), out.subList(leaf + 1, leaf + 3));
        // Clicking node 2 filters by both leaves under it, 3 and 4, and expanding node 2 lists the
        // same children.
        assertTrue(out.contains("filter struinscategory.id in [3, 4]") && out.contains("children 3,4"), out.toString());
        // The level-2 filter field's picker is restricted to categorylevel 2, and the category
        // field's picker to level 3.
        assertTrue(out.contains("filterf7 struinscategoryl2.name filters=[categorylevel = 2] params={}")
                && out.contains("filterf7 struinscategory.id filters=[categorylevel = 3] params={}"), out.toString());
    }
}
