/*
 * Tests the tax calculation parameter node, which stores one country row per tax country in
 * countryInfo. Sync reads the store's tax countries into the entry grid, and save writes the grid
 * back under camel case keys. Switching a row's tax flag off is checked against that country's
 * payroll tasks and current calc rules. A refused row is set back to true, while the other rows
 * still save.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.node;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.run;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SalaryTaxParamPluginTest {
    /**
     * Stored with CN, id 7, switched on and last operated by user 10.
     */
    private static final String NODE = node(71, "taxcal_swc", "hsbs_salarytaxparam", "{\"countryInfo\": [{\"countryName\": \"CN\","
            + " \"enableTaxCal\": true, \"operatorId\": 10, \"operateTime\": \"2023-01-01 10:00:00\", \"countryId\": 7}]}");
    /**
     * Three countries: the tax country records mark CN and SG with opentaxcal true and HK false.
     * Users 1 and 10 exist, and a current enabled calc rule for CN has tax on.
     */
    private static final String STORE = "\"bd_country\": [{\"id\": 7, \"number\": \"CN\", \"name\": \"CN\"}, {\"id\": 8, \"number\": \"SG\", \"name\": \"SG\"},"
            + " {\"id\": 9, \"number\": \"HK\", \"name\": \"HK\"}], \"hsbs_taxcountry\": [{\"id\": 1, \"country\": 7, \"opentaxcal\": true,"
            + " \"enable\": \"1\", \"status\": \"C\"}, {\"id\": 2, \"country\": 8, \"opentaxcal\": true, \"enable\": \"1\", \"status\": \"C\"},"
            + " {\"id\": 3, \"country\": 9, \"opentaxcal\": false, \"enable\": \"1\", \"status\": \"C\"}],"
            + " \"bos_user\": [{\"id\": 1}, {\"id\": 10}], \"hsas_calrule\": [{\"id\": 1, \"country\": 7, \"enable\": \"1\", \"iscurrentversion\": true, \"datastatus\": \"1\", \"opentaxcal\": \"1\"}]";
    /**
     * The exact tip printed when a switch-off is refused.
     */
    private static final String REFUSED = "tip 当前国家地区下的所有核算任务的任务状态为“已审批通过”、“已废弃”且该国家地区下的计算规则所有当前生效以及未来生效的版本的个税计算开关状态为“否”才可以变更。";

    @Test
    void syncAddsTheNewTaxCountriesAndSaveKeepsThem() {
        List<String> out = run(NODE, STORE, "{\"op\": \"edit\"}, {\"op\": \"taxsync\"}, {\"op\": \"save\"}");
        // Sync adds SG at row 1 with seq 2, id 0 and operator 1 rather than the stored 10.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("add countryentryentity[1] {id=0, seq=2, countryname=SG, opentaxcal=true,"
                + " operator=1,") && l.endsWith("countryid=8, countrynumber=SG}")), out.toString());
        // Three row additions are counted across the whole run.
        assertEquals(3, out.stream().filter(l -> l.startsWith("add countryentryentity")).count(), out.toString());
        assertTrue(out.contains("success 同步成功。"), out.toString());
        // Save maps the grid back to camel case keys: countryname to countryName, opentaxcal to
        // enableTaxCal and operator to operatorId.
        assertTrue(stored(out, 71).contains("{\"countryName\":\"SG\",\"enableTaxCal\":true,\"operatorId\":1,"), out.toString());
    }

    @Test
    void switchingOffIsRefusedOnlyWhereRulesOrTasksOfThatCountryNeedTax() {
        // The extra task belongs to SG with task status "4".
        List<String> out = run(NODE, STORE + ", \"hsas_calpayrolltask\": [{\"id\": 1, \"country\": 8, \"taskstatus\": \"4\"}]",
                "{\"op\": \"edit\"}, {\"op\": \"taxsync\"}, {\"set\": \"opentaxcal\", \"row\": 0, \"value\": false},"
                        + " {\"set\": \"opentaxcal\", \"row\": 1, \"value\": false}, {\"op\": \"save\"}");
        // Row 0, CN, is refused because of its calc rule, and on the next line its flag is reset
        // to true.
        assertEquals("value countryentryentity[0].opentaxcal=true", out.get(out.indexOf(REFUSED) + 1));
        // The tip appears once, so SG's switch-off is not refused. Its row saves with enableTaxCal
        // false.
        assertEquals(1, out.stream().filter(REFUSED::equals).count(), out.toString());
        assertTrue(stored(out, 71).contains("{\"countryName\":\"SG\",\"enableTaxCal\":false,"), out.toString());
    }
}
