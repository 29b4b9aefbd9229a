/*
 * Runs three stored scripts against the hsbs_bizdatadim form and list, checking that a dimension's
 * org follows its payroll group. The edit script checks the permission filters on the group and
 * org pickers, the saved group and org pairs, and that clearing the group clears the org. The
 * import script checks that an empty org is filled from the group. The list script checks batch
 * creation from picked groups, the report of a duplicate number and the group link.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizdatadim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizDataDimTest {
    /**
     * Reads examples/<name> relative to the working directory and returns the lines that
     * Launcher.run prints.
     */
    private static List<String> example(String name) throws IOException {
        return Launcher.run(Files.readString(Path.of("examples/" + name)));
    }

    @Test
    void orgFollowsThePayrollGroupWhichIsLimitedByPermission() throws IOException {
        List<String> out = example("bizdatadim-edit.json");
        assertEquals(List.of("filter id in [7001]", "filter org in [100]"), out.subList(2, 4));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizdatadim") && l.contains("payrollgroup=7001, org=100")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizdatadim") && l.contains("payrollgroup=7002, org=200")), out.toString());
        assertTrue(out.contains("form org=null"), "clearing the group clears the org");
    }

    @Test
    void importFillsOnlyAnEmptyOrgFromThePayrollGroup() throws IOException {
        List<String> out = example("bizdatadim-import.json");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizdatadim") && l.contains("number=D1") && l.contains("org=100")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizdatadim") && l.contains("number=D2") && l.contains("org=200")), out.toString());
    }

    @Test
    void listBatchCreatesFromPickedGroupsAndReportsRefusedOnes() throws IOException {
        List<String> out = example("bizdatadim-list.json");
        assertEquals(List.of("columns number,name,payrollgroup.enable", "comparetypes payrollgroup.enable [0, 1]"), out.subList(1, 3));
        // Counts every picker opening in the whole run, so an extra opening anywhere fails the
        // test as well.
        assertEquals(2, out.stream().filter(l -> l.startsWith("showform hsas_payrollgrp status=ADDNEW")).count(),
                "each Yes opens the picker, the Cancel none");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_bizdatadim") && l.contains("number=PG02, name=Shanghai group, payrollgroup=7002, org=200, creator=1")),
                out.toString());
        // PG03 is refused because its number exists, and the refusal arrives in the errorMsg list
        // of the operation result form's JSON.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform bos_operationresult") && l.contains("\"errorMsg\":[\"number PG03 already exists\"]")),
                out.toString());
        assertTrue(out.contains("showform hsas_payrollgrp status=VIEW params={}"), "the group link opens the payroll group");
    }
}
