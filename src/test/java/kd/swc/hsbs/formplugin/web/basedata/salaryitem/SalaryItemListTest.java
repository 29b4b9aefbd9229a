/*
 * Runs the salaryitem-list example and checks the list's filter columns, its column set, row
 * texts, the type F7 filter and the statistics tag tree page. The second test removes the
 * isAssembleStruInsCategory parameter to show the plain structure tag column.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryitem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalaryItemListTest {
    @Test
    void structureTagTextOrgScopedTypeFiltersAndStatisticsTagView() throws Exception {
        List<String> out = Launcher.run(Files.readString(Path.of("examples/salaryitem-list.json")));
        // The enable filter offers three statuses, with no default and no filters.
        assertTrue(out.contains("filtercolumn enable mustinput=false default=null items=[未启用/10, 可用/1, 禁用/0] filters=[]"),
                out.toString());
        // With the parameter, struinstagtxt takes the place of struinstag.name.
        assertTrue(out.contains("columns number(fixed),name(fixed),salaryitemtype,struinstagtxt,enable"), out.toString());
        assertTrue(out.contains("row 0 number=SI01 name=Pension base salaryitemtype=201(T01) struinstagtxt=Pension_Social insurance"
                + " enable=1"), out.toString());
        // An item with no structure tag shows empty text.
        assertTrue(out.contains("row 1 number=SI02 name=Bonus salaryitemtype=202(T02) struinstagtxt= enable=0"), out.toString());
        assertTrue(out.contains("filtercolumn salaryitemtype.name=[Fixed pay]"), out.toString());
        // Type names are limited to createorg 100 or items with no createorg.
        assertTrue(out.contains("filterf7 salaryitemtype.name filters=[(createorg = 100) OR (createorg is null)] params={}"),
                out.toString());
        assertTrue(out.contains("open hsbs_statistictagtree list page=page1statistictagtree"), out.toString());
    }

    @Test
    void withoutTheParameterTheStructureTagNameColumnStays() throws Exception {
        // The replace must match the example's text exactly; otherwise the parameter stays and the
        // check below fails.
        String script = Files.readString(Path.of("examples/salaryitem-list.json"))
                .replace("\"params\": { \"isAssembleStruInsCategory\": \"true\" }", "\"params\": { }");
        List<String> out = Launcher.run(script);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("columns ") && l.contains("struinstag.name")
                && !l.contains("struinstagtxt")), out.toString());
    }
}
