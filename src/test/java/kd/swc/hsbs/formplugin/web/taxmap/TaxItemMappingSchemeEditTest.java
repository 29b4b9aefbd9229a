/*
 * Runs the tax item mapping scheme examples. Tax category, tax item and salary item unlock in turn
 * and are cleared when an earlier one changes. Adding salary items needs a payroll org. A reopened
 * scheme locks rows and filters items by parameter. The list acts on one scheme at a time, and
 * import and export match referenced base data and list it by number.
 */
package kd.swc.hsbs.formplugin.web.taxmap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class TaxItemMappingSchemeEditTest {
    /**
     * The name is resolved under examples/ relative to the working directory.
     */
    static List<String> run(String example) throws IOException {
        return Launcher.run(Files.readString(Path.of("examples/" + example)));
    }

    @Test
    void chainedFieldsUnlockInTurnAndAddingSalaryItemsNeedsAnOrg() throws IOException {
        List<String> out = run("taxmap-edit.json");
        // The org is filled with 100 on opening.
        assertTrue(out.contains("value org=100(ORG100)"), out.toString());
        // The after-tax item and row 0's salary item start disabled.
        assertTrue(out.contains("enable aftertaxitem,aftersalaryitem[0]=false"), out.toString());
        // The tax-item filter combines the chosen category 601, country 1, a calc-tax-type id,
        // enabled and audited.
        assertTrue(out.contains("filter ((((taxcategories.fbasedataid_id = 601) AND (country.id = 1)) AND (caltaxtype.id = 1102850747902521344))"
                + " AND (enable = 1)) AND (status = C)"), out.toString());
        // Row 0's salary item unlocks once its tax item is set.
        assertTrue(out.contains("enable aftersalaryitem[0]=true"), out.toString());
        // Changing row 0's category to 602 must clear its tax item and then its salary item, in
        // that order, on the next two lines.
        int changed = out.indexOf("value taxmapentry[0].aftertaxcategory=602(T02)");
        assertTrue(changed > 0 && out.get(changed + 1).equals("value taxmapentry[0].aftertaxitem=null")
                && out.get(changed + 2).equals("value taxmapentry[0].aftersalaryitem=null"), out.toString());
        // After the reset, the salary item is picked again as 4103.
        assertTrue(out.contains("value taxmapentry[0].aftersalaryitem=4103(SA03)"), out.toString());
        // The added salary row 1 carries salary item 4102.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("add salarymapentry[1]") && l.contains("presalaryitem=4102")), out.toString());
        // Row 1's pre-tax item is disabled while row 0's is enabled.
        assertTrue(out.contains("enable pretaxitem[1]=false") && out.contains("enable pretaxitem[0]=true"), out.toString());
        // Without a payroll org, the add-salary-item operation shows the tip and is cancelled.
        assertTrue(out.contains("tip 请选择“算发薪管理组织”。") && out.contains("op donothing_addsalaryitem cancelled"), out.toString());
    }

    @Test
    void reopenedSchemeLocksRatesWithoutParameterAndPrepaidItemsFollowTheirParameter() throws IOException {
        List<String> out = run("taxmap-reopen.json");
        // The reopened scheme locks row 0's salary item and row 1's tax item.
        assertTrue(out.contains("enable aftersalaryitem[0]=false") && out.contains("enable aftertaxitem[1]=false"), out.toString());
        // The tax-item filter also requires data type 11.
        assertTrue(out.contains("filter (((((taxcategories.fbasedataid_id = 601) AND (datatype.id = 11)) AND (country.id = 1))"
                + " AND (caltaxtype.id = 1102850557313347584)) AND (enable = 1)) AND (status = C)"), out.toString());
        // The picker offers no second row.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("row 1 ")), out.toString());
        // Changing the pre-tax category clears the pre-tax item on the next line.
        int changed = out.indexOf("value salarymapentry[0].pretaxcategory=602(T02)");
        assertTrue(changed > 0 && out.get(changed + 1).equals("value salarymapentry[0].pretaxitem=null"), out.toString());
    }

    @Test
    void listAcceptsOneSchemeAtATime() throws IOException {
        List<String> out = run("taxmap-list.json");
        // Enabling several schemes at once is refused.
        assertTrue(out.contains("error 不支持批量操作，请重新选择数据。") && out.contains("op enable cancelled"), out.toString());
        // Scheme 32 is saved with status C.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_taxitemmapscheme 32") && l.contains("status=C")), out.toString());
    }

    @Test
    void referencedBaseDataIsMatchedAndListedInNumberOrder() throws IOException {
        List<String> imported = run("taxmap-import.json");
        // The referenced categories are listed by number as text, so T10 sorts before T2; ids 601
        // and 604 share number T10.
        assertTrue(imported.contains("refbd aftertaxcategory sitbs_taxcategory: 601(T10),604(T10),603(T2)"), imported.toString());
        // Row 3 names category T99, which matches no record.
        assertTrue(imported.contains("failed row 3: \"aftertaxcategory\": no record numbered \"T99\""), imported.toString());
        List<String> exported = run("taxmap-export.json");
        // The export lists the same base data by number only.
        assertTrue(exported.contains("refbd aftertaxcategory sitbs_taxcategory: T09,T10,T2"), exported.toString());
    }
}
