/*
 * Checks the fetch-item edit form. Area type '2' shows a country field and makes it required.
 * Numeric types fill and require precision and rounding, while a text type hides those fields.
 * Opening a saved item locks its number, area type, country and data type.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class FetchItemEditTest {
    /**
     * Three data types, plus one precision row and one rounding row that the numeric type fills in
     * as defaults.
     */
    private static final String STORE = "'store': {'hsbs_datatype': [{'id': 1010, 'number': 'num'}, {'id': 1020, 'number': 'amt'}, {'id': 1030, 'number': 'text'}],"
            + " 'hsbs_dataprecision': [{'id': 1110, 'number': 'P2'}], 'hsbs_dataround': [{'id': 1010, 'number': 'R'}],"
            + " 'hsbs_fetchitem': [{'id': 1001, 'number': 'FI001', 'name': 'Base pay', 'datatype': 1010, 'enable': '1'}]}";

    @Test
    void numericTypesShowPrecisionAndLocalItemsNeedACountry() {
        List<String> out = Launcher.run("{" + STORE + ", 'open': {'form': 'hsbs_fetchitem'}, 'steps': [{'set': 'areatype', 'value': '2'},"
                + " {'f7': 'datatype'}, {'pick': [1010]}, {'set': 'datatype', 'value': 1030}]}");
        // The two lines right after the area type change show the country and make it required.
        assertEquals(List.of("visible country=true", "mustinput country=true"), out.subList(out.indexOf("value areatype=2") + 1, out.indexOf("value areatype=2") + 3));
        // The data type F7 excludes type 1020.
        assertTrue(out.contains("filter id != 1020"), out.toString());
        assertTrue(out.containsAll(List.of("value dataprecision=1110(P2)", "value dataround=1010(R)", "mustinput dataprecision=true")), out.toString());
        int text = out.indexOf("value datatype=1030(text)");
        // Switching to text (1030) clears both required flags and then hides the two fields, in
        // this exact order.
        assertEquals(List.of("mustinput dataprecision=false", "mustinput dataround=false", "visible dataprecision,dataround=false"),
                out.subList(text + 1, text + 4));
    }

    @Test
    void savedItemLocksItsKeyFields() {
        List<String> out = Launcher.run("{" + STORE + ", 'open': {'form': 'hsbs_fetchitem', 'pk': 1001}}");
        assertTrue(out.contains("enable number,areatype,country,datatype=false"), out.toString());
    }
}
