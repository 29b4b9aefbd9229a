/*
 * Runs the base fetch config list example. It checks row order, that each row shows its item's
 * current name, and what clicking the name link opens.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class InsuranceBaseFetchCfgListTest {
    @Test
    void newestFirstWithTheItemsCurrentNameAndALinkToTheItem() throws IOException {
        List<String> out = InsuranceBaseFetchCfgEditTest.run("sinsbsfetchcfg-list.json");
        // Rows run CFG02, then the row named 手填, then CFG01, so the newest comes first.
        assertTrue(out.get(1).startsWith("row 0 number=CFG02") && out.get(1).contains("basefetchitemname=公积金基数"), out.toString());
        assertTrue(out.get(2).contains("basefetchitemname=手填"), out.toString());
        assertTrue(out.get(3).startsWith("row 2 number=CFG01") && out.get(3).contains("basefetchitemname=社保缴费基数"), out.toString());
        // the config without an item opens nothing; the other opens its item
        assertEquals("showform sitbs_basefetchitem status=VIEW params={}", out.get(4));
        // The configured item, id 901, opens in VIEW status on its own page.
        assertEquals("open sitbs_basefetchitem VIEW page=page1hsbs901", out.get(5));
    }
}
