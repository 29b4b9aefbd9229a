/*
 * Builds the statistics tag tree for the user's org and its superiors and checks the tree and grid
 * together. The tree filters the salary-item grid, clicking a node narrows the grid to that tag
 * and its descendants, and a search keeps the matching nodes and their ancestors.
 */
package kd.swc.hsbs.formplugin.web.basedata.statisticstag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class StatisticTagTreeListTest {
    /**
     * The user's org is 100, and in org view 29 its superior is 1. Tags 10 and 12 belong to org
     * 100 and tag 11 belongs to org 1, so all three are in scope. Tag 13 belongs to org 200 and is
     * out of scope.
     */
    private static List<String> run(String steps) {
        return Launcher.run("""
                { "org": 100,
                  "store": { "hsbs_statisticstag": [ {"id": 10, "name": "Deductions", "longnumber": "01", "enable": "1", "createorg": 100},
                               {"id": 11, "name": "Tax A", "longnumber": "01.0101", "parent": 10, "enable": "1", "createorg": 1},
                               {"id": 12, "name": "Bonus", "longnumber": "02", "enable": "1", "createorg": 100},
                               {"id": 13, "name": "Elsewhere", "longnumber": "03", "enable": "1", "createorg": 200} ],
                             "bos_org": [ {"id": 100}, {"id": 1}, {"id": 200} ], "bos_org_structure": [ {"view": "29", "org": 100, "parent": 1} ],
                             "hsbs_salaryitem": [ {"id": 1, "number": "S1", "statisticstag": 11, "useorg": 100}, {"id": 2, "number": "S2", "statisticstag": 12, "useorg": 100},
                               {"id": 3, "number": "S3", "statisticstag": 10, "useorg": 100}, {"id": 4, "number": "S4", "statisticstag": 13, "useorg": 100} ] },
                  "open": { "form": "hsbs_statistictagtree", "list": true }, "steps": %s }""".formatted(steps));
    }

    /**
     * Takes token 2 of each row line, for example "number=S3", keeping the order of the rows.
     */
    private static List<String> numbers(List<String> lines) {
        return lines.stream().filter(l -> l.startsWith("row ")).map(l -> l.split(" ")[2]).toList();
    }

    @Test
    void tagsOfTheOrgAndItsSuperiorsFormTheTreeAndAClickNarrowsTheGrid() {
        List<String> out = run("[ { \"node\": \"10\" } ]");
        // Tag 13 gets no node, and 11 sits under its parent 10.
        assertEquals(List.of("tree treeviewap node /root 全部", "tree treeviewap node root/10 Deductions", "tree treeviewap node 10/11 Tax A",
                "tree treeviewap node root/12 Bonus"), out.subList(2, 6));
        // The grid is filtered to the user's org and to the tags shown in the tree.
        assertTrue(out.contains("filter useorg.id = 100") && out.contains("filter statisticstag.id in [10, 11, 12]"), out.toString());
        int click = out.indexOf("tree treeviewap click 10");
        // Before the click, S4 is absent because its tag 13 is out of scope.
        assertEquals(List.of("number=S3", "number=S1", "number=S2"), numbers(out.subList(0, click)));
        // Clicking 10 narrows the filter to 10 and its child 11, so only S3 and S1 remain.
        assertTrue(out.contains("filter statisticstag.id in [11, 10]"), out.toString());
        assertEquals(List.of("number=S3", "number=S1"), numbers(out.subList(click, out.size())));
    }

    @Test
    void searchKeepsMatchesWithTheirAncestorsAndEmptyTextRestoresTheTree() {
        // The steps search for "Tax" and then clear the search text.
        List<String> out = run("[ { \"treesearch\": \"Tax\" }, { \"treesearch\": \"\" } ]");
        List<String> tree = out.stream().filter(l -> l.startsWith("tree ")).toList();
        // The first six tree lines are the initial build. The search then clears the tree, keeps
        // Tax A together with its ancestor Deductions, and checks node 11, while Bonus is left
        // out.
        assertEquals(List.of("tree treeviewap cleared", "tree treeviewap node /root 全部", "tree treeviewap node root/10 Deductions",
                "tree treeviewap node 10/11 Tax A", "tree treeviewap checked [11]"), tree.subList(6, 11));
        // The empty search rebuilds the whole tree, ending with Bonus, and checks nothing.
        assertEquals(List.of("tree treeviewap node root/12 Bonus", "tree treeviewap checked []"), tree.subList(tree.size() - 2, tree.size()));
    }
}
