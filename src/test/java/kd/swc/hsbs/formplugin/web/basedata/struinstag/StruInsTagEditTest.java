/*
 * Checks that a structure instance tag takes its category from the clicked tree node, and that
 * saving or importing fills the upper-level category fields by walking the category's parent
 * chain. A tag under a top category keeps both upper fields empty.
 */
package kd.swc.hsbs.formplugin.web.basedata.struinstag;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class StruInsTagEditTest {
    /**
     * The categories form a three-level chain: C1 is the parent of C2, and C2 is the parent of C3.
     */
    private static final String STORE = """
            "store": { "hsbs_struinscategory": [ {"id": 1, "number": "C1", "categorylevel": "1"}, {"id": 2, "number": "C2", "categorylevel": "2", "parent": 1},
                       {"id": 3, "number": "C3", "categorylevel": "3", "parent": 2} ] }""";

    @Test
    void newTagTakesTheClickedLeafAndSaveDerivesItsUpperCategories() {
        // A new tag is created under node 3 and saved. After closing, another new tag is opened
        // under node 2.
        List<String> out = Launcher.run("{" + STORE + """
                , "open": { "form": "hsbs_struinstag", "list": true },
                  "steps": [ { "node": "3", "tree": "treeview" }, { "op": "new" }, { "set": "number", "value": "I9" }, { "op": "save" }, { "close": true },
                             { "node": "2", "tree": "treeview" }, { "op": "new" } ] }""");
        assertTrue(out.contains("value struinscategory=3(C3)"), out.toString());
        // Walking up from category 3 gives level 1 = C1 (id 1) and level 2 = C2 (id 2).
        assertTrue(out.stream().anyMatch(l -> l.startsWith("record hsbs_struinstag ") && l.contains("struinscategory=3, struinscategoryl1=1, struinscategoryl2=2")), out.toString());
        // After clicking the level-2 node, the new tag's category stays empty, seen in the third
        // line from the end.
        assertTrue(out.get(out.size() - 3).equals("value struinscategory=null"), out.toString());
    }

    @Test
    void importedTagGetsItsUpperCategoriesAndATopCategoryKeepsThemEmpty() {
        // Imported rows name their category by number. C3 is a leaf, and C1 is a top category.
        List<String> out = Launcher.run("{" + STORE + """
                , "import": { "form": "hsbs_struinstag", "rows": [ {"number": "I1", "struinscategory": "C3"}, {"number": "I2", "struinscategory": "C1"} ] } }""");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_struinstag ") && l.contains("number=I1") && l.contains("struinscategoryl1=1, struinscategoryl2=2")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_struinstag ") && l.contains("number=I2") && l.contains("struinscategoryl1=null, struinscategoryl2=null")), out.toString());
    }
}
