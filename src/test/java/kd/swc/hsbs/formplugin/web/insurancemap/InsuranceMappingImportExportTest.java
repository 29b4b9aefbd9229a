/*
 * Runs import, export and list examples for the insurance mapping scheme. Import checks each
 * salary and insurance item pair for repeats and matching data types and fills in the insurance
 * item. Export writes the insurance item's number and name. The list's status filter omits the
 * discarded status.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class InsuranceMappingImportExportTest {
    @Test
    void importChecksEachPairAndFillsTheInsuranceItem() throws IOException {
        List<String> out = InsuranceBaseFetchCfgEditTest.run("insurproscheme-import.json");
        // During import the model view selector is disabled.
        assertTrue(out.contains("enable selectmodelview=false"), out.toString());
        // IM02 is saved with insurance item 7001 filled in.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved ") && l.contains("number=IM02") && l.contains("insuranceitem=7001")),
                out.toString());
        // Row 2 repeats salary item SI001 and is refused.
        assertTrue(out.contains("failed row 2: SI001：薪酬项目重复，请调整。"), out.toString());
        // Row 3 pairs items whose data types differ.
        assertTrue(out.contains("failed row 3: 险种项目的数据类型与薪酬项目的数据类型不同，需保持一致。"), out.toString());
        // an unknown salary item is reported once, by the framework
        assertTrue(out.contains("failed row 5: \"salaryitem\": no record numbered \"SI999\""), out.toString());
        // The plugin adds no message of its own for the same row.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("failed row 5: 薪酬项目不存在")), out.toString());
    }

    @Test
    void exportedRowsCarryTheInsuranceItem() throws IOException {
        List<String> out = InsuranceBaseFetchCfgEditTest.run("insurproscheme-export.json");
        // Row 1 carries the insurance item's number II002 and name.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 1 ") && l.contains("insuranceitemnumber=II002 insuranceitemname=缴费基数")),
                out.toString());
        // Row 2 has an empty number but keeps the name 旧名.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 2 ") && l.contains("insuranceitemnumber= insuranceitemname=旧名")),
                out.toString());
    }

    @Test
    void listFilterOffersNoDiscardedStatus() throws IOException {
        List<String> out = InsuranceBaseFetchCfgEditTest.run("insurproscheme-list.json");
        // The status filter offers only Pending/0 and Effective/1, with no default.
        assertTrue(out.contains("filtercolumn datastatus mustinput=false default=null items=[Pending/0, Effective/1] filters=[]"),
                out.toString());
    }
}
