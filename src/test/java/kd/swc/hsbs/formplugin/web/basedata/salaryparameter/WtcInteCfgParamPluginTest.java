/*
 * Tests the integration node stored as enableWtcInte, scheme and mapRuleList. Each rule maps one
 * admin org, with a containssub flag, to one mapping scheme. Adding orgs opens a picker filtered
 * to status C, current version orgs not yet mapped. Scheme "3" hides the rule panel, and switching
 * the feature off hides both panels and resets what is saved.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter;

import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.node;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.run;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class WtcInteCfgParamPluginTest {
    /**
     * One stored rule maps org 101, subordinates included, to scheme 201.
     */
    private static final String NODE = node(81, "wtcinte", "hsbs_wtcintecfgparam", "{\"enableWtcInte\": true, \"scheme\": 1,"
            + " \"mapRuleList\": [{\"adminorghr\": 101, \"containssub\": \"1\", \"attintegmapscm\": 201}]}");
    /**
     * O103 is not the current version, and 101 is already mapped, so only O102 should reach the
     * picker.
     */
    private static final String ORGS = "\"haos_adminorghr\": [{\"id\": 101, \"number\": \"O101\", \"status\": \"C\", \"iscurrentversion\": \"1\"},"
            + " {\"id\": 102, \"number\": \"O102\", \"status\": \"C\", \"iscurrentversion\": \"1\"},"
            + " {\"id\": 103, \"number\": \"O103\", \"status\": \"C\", \"iscurrentversion\": \"0\"}],"
            + " \"hsbs_attintegmapscm\": [{\"id\": 201, \"number\": \"M1\"}]";

    @Test
    void addedOrgsExcludeMappedOnesAndTheRulesAreSavedForReopening() {
        List<String> out = run(NODE, ORGS, "{\"op\": \"edit\"}, {\"op\": \"donothing_addadminorg\"}, {\"pick\": [102]},"
                + " {\"set\": \"attintegmapscm\", \"row\": 1, \"value\": 201}, {\"op\": \"save\"}");
        // The filter joins the status and version conditions with the exclusion of mapped org 101.
        assertTrue(out.contains("filter ((status = C) AND (iscurrentversion = 1)) AND (id not in [101])"), out.toString());
        // Row lines are compared with " name=null" removed, since the orgs carry no names.
        assertEquals(List.of("row 0 number=O102"), out.stream().filter(l -> l.startsWith("row ")).map(l -> l.replace(" name=null", "")).toList());
        // The picked org becomes rule row 1 with an empty containssub. Setting its scheme to 201
        // saves it after the stored rule.
        assertEquals("{\"enableWtcInte\":true,\"scheme\":1,\"mapRuleList\":[{\"adminorghr\":101,\"containssub\":\"1\",\"attintegmapscm\":201},"
                + "{\"adminorghr\":102,\"containssub\":\"\",\"attintegmapscm\":201}]}", stored(out, 81));
    }

    @Test
    void thirdSchemeHidesTheRulesAndSwitchingOffResetsTheScheme() {
        List<String> out = run(NODE, ORGS, "{\"op\": \"edit\"}, {\"set\": \"scheme\", \"value\": \"3\"},"
                + " {\"set\": \"isenablewtcinte\", \"value\": false}, {\"op\": \"save\"}");
        // Two lines after scheme becomes "3", the rule panel is hidden.
        assertEquals("visible maprulepanelap=false", out.get(out.indexOf("value scheme=3") + 2));
        assertTrue(out.contains("visible schemepanelap,maprulepanelap=false"), out.toString());
        // Turning the switch off hides both panels and saves scheme 1 with no rules, although "3"
        // had been chosen.
        assertEquals("{\"enableWtcInte\":false,\"scheme\":1,\"mapRuleList\":[]}", stored(out, 81));
    }
}
