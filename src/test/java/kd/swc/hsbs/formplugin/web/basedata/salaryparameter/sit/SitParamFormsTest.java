/*
 * Checks two parameter forms of the sit package through the shared tree scripts. The payer-basis
 * form must open without pending changes and restore its stored value on a confirmed cancel. The
 * tax-unit form must set a help text and save its flag.
 */
package kd.swc.hsbs.formplugin.web.basedata.salaryparameter.sit;

import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.node;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.run;
import static kd.swc.hsbs.formplugin.web.basedata.salaryparameter.ParamScripts.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SitParamFormsTest {
    @Test
    void payerBasisOpensCleanAndCancelRestoresTheStoredBasis() {
        String sinsur = node(14, "sinsur", "hsbs_sinsurpayerparam", "{\"welfarepayerdependon\": \"1\"}");
        // Edit then cancel with no change raises no prompt, so loading the stored basis must not
        // count as a change.
        assertFalse(run(sinsur, null, "{\"op\": \"edit\"}, {\"op\": \"cancel\"}").stream().anyMatch(l -> l.startsWith("confirm ")));
        List<String> out = run(sinsur, null, "{\"op\": \"edit\"}, {\"set\": \"welfarepayerdependon\", \"value\": \"2\"},"
                + " {\"op\": \"cancel\"}, {\"answer\": \"Yes\"}, {\"op\": \"edit\"}, {\"set\": \"welfarepayerdependon\", \"value\": \"3\"}, {\"op\": \"save\"}");
        // The reload after Yes sets the basis back to "1"; the test finds that line four lines
        // before updateview.
        assertEquals("value welfarepayerdependon=1", out.get(out.indexOf("updateview") - 4));
        // A later edit to "3" is what gets stored, so the cancelled "2" never reaches the record.
        assertEquals("{\"welfarepayerdependon\":\"3\"}", stored(out, 14));
    }

    @Test
    void taxUnitFormShowsItsHelpTextsAndSaves() {
        List<String> out = run(node(18, "taxunit", "hsbs_taxunitparam", "{\"needlawentity\": false}"), null,
                "{\"op\": \"edit\"}, {\"set\": \"needlawentity\", \"value\": true}, {\"op\": \"save\"}");
        // Loading sets a help text on labelap4; only its presence is checked.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("text labelap4=")), out.toString());
        assertEquals("{\"needlawentity\":true}", stored(out, 18));
    }
}
