/*
 * Checks the item picker of a view: checked tree nodes become rows of itemselectentry, rows can be
 * moved to a row number or removed, and search boxes filter the tree or select matching rows. Node
 * keys join a category prefix and the record id, as SL_3001 or FT_5001.
 */
package kd.swc.hsbs.formplugin.web.view.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CalItemAddPluginTest {
    /**
     * Ends with a comma inside the steps array, so each test appends its steps and the closing
     * brackets; after do_addcolumn, row 2 holds FT_5001.
     */
    private static final String OPEN = """
        {"store": {"hsbs_salaryitem": [{"id": 3001, "number": "SI001", "name": "Base salary"}, {"id": 3002, "number": "SI002", "name": "Bonus"}],
                   "hsbs_fetchitem": [{"id": 5001, "number": "FI001", "name": "Age"}]},
         "open": {"form": "hsbs_viewitemselect"}, "steps": [{"check": ["SL_3001", "SL_3002", "FT_5001"]}, {"op": "do_addcolumn"},""";

    @Test
    void moveToNeedsExactlyOneRowAndClampsTheTarget() {
        // Two selected rows are refused; row 2 (FI001) moved to row number 0 is inserted at index
        // 0 as seq 1, and the returned rows start with it.
        List<String> out = Launcher.run(OPEN + """
            {"select": "itemselectentry", "rows": [0, 1]}, {"op": "do_moveto"}, {"select": "itemselectentry", "rows": [2]},
            {"op": "do_moveto"}, {"set": "rownumber", "value": 0}, {"click": "btnok"}, {"op": "save"}]}""");
        assertTrue(out.contains("tip 只能选择一条记录。"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("insert itemselectentry[0] {id=0, seq=1, itemcategory=FT, itemnumber=FI001")),
                out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("return [{id=0, seq=1, itemcategory=FT") && l.contains("itemid=3002")),
                out.toString());
    }

    @Test
    void searchesFilterTheTreeAndSelectEntryRowsAndRemoveUnchecks() {
        List<String> out = Launcher.run(OPEN + """
            {"search": "treesearchap", "text": "Bonus"}, {"search": "columnsearchap", "text": "FI00"}, {"op": "do_removecolumn"}]}""");
        int search = out.indexOf("search treesearchap Bonus");
        assertTrue(out.subList(search, out.size()).contains("tree treeviewap node hsbs_salaryitem/SL_3002 SI002 Bonus"), out.toString());
        assertTrue(!out.subList(search, out.size()).contains("tree treeviewap node hsbs_salaryitem/SL_3001 SI001 Base salary"));
        assertTrue(out.contains("tree treeviewap checked [SL_3002]"), out.toString());
        // Removing deletes row 2, the one the column search selected, and the next line reports
        // the tree's checked nodes.
        assertEquals("tree treeviewap checked [SL_3002]", out.get(out.indexOf("delete itemselectentry[2] rows=[2]") + 1));
    }
}
