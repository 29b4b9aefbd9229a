/*
 * Checks that a new hsbs_salaryitembatchsort form starts with 100 rows whose numbers and names
 * come from zero-padded row indexes.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalaryItemBatchSortListTest {
    @Test
    void opensWithOneHundredNumberedRows() {
        List<String> out = Launcher.run("{ \"open\": { \"form\": \"hsbs_salaryitembatchsort\", \"status\": \"ADDNEW\" } }");
        assertEquals(100, out.stream().filter(l -> l.startsWith("append entryentity[")).count());
        // Row 5 gets number 005, padded to three digits, while row 42 gets name 0042, padded to
        // four.
        assertTrue(out.contains("value entryentity[5].number=005"), out.toString());
        assertTrue(out.contains("value entryentity[42].name=0042"), out.toString());
    }
}
