/*
 * Runs the import and export examples for the base fetch config through the shared run helper.
 * Import must resolve the item by its name and refuse names that are missing, unaudited or
 * disabled. Export must drop the item-id column and write the item's current name.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class InsuranceBaseFetchCfgImportExportTest {
    @Test
    void importResolvesTheItemByNameAndRefusesADisabledOne() throws IOException {
        // CFG03's item name resolves to id 901.
        List<String> out = InsuranceBaseFetchCfgEditTest.run("sinsbsfetchcfg-import.json");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved ") && l.contains("number=CFG03") && l.contains("basefetchitem=901")),
                out.toString());
        // CFG05 is saved with basefetchitem=0, so it has no linked item.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved ") && l.contains("number=CFG05") && l.contains("basefetchitem=0")),
                out.toString());
        // Row 2 names 旧基数, which resolves to no usable item, and fails with that name in the
        // message.
        assertTrue(out.contains("failed row 2: 基数提取项目“旧基数”不存在、未审核或已禁用。"), out.toString());
        // The summary counts two saved rows and two failed rows.
        assertTrue(out.contains("import hsbs_sinsbsfetchcfg saved=2 failed=2"), out.toString());
    }

    @Test
    void exportDropsTheIdColumnAndWritesTheCurrentName() throws IOException {
        List<String> out = InsuranceBaseFetchCfgEditTest.run("sinsbsfetchcfg-export.json");
        // The header has no basefetchitem column, so only the name column carries the item.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("header hsbs_sinsbsfetchcfg:") && !l.contains("basefetchitem,")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 0 number=CFG01") && l.contains("basefetchitemname=社保缴费基数")), out.toString());
        // CFG03's row exports the name 手填.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("row 2 number=CFG03") && l.contains("basefetchitemname=手填")), out.toString());
    }
}
