/*
 * Runs the social-insurance base fetch config form from example scripts. It checks picking a base
 * fetch item by country with enabled and audited filters, the accumulator picker's country and
 * create-org filters, and resolving a typed item name at save. run is also used by the other
 * insurance-map tests in this package.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class InsuranceBaseFetchCfgEditTest {
    /**
     * Package-private so sibling tests can reuse it. The name is resolved under examples/ relative
     * to the working directory.
     */
    static List<String> run(String example) throws IOException {
        return Launcher.run(Files.readString(Path.of("examples/" + example)));
    }

    @Test
    void pickedItemIsSavedAndAnUnknownTypedNameStopsTheSave() throws IOException {
        List<String> out = run("sinsbsfetchcfg-edit.json");
        assertTrue(out.contains("value basefetchitemname=社保缴费基数"), out.toString());
        // The item picker is filtered to country 1 and to records that are enabled (enable = 1)
        // and audited (status C).
        assertTrue(out.contains("filter country = 1") && out.contains("filter (enable = 1) AND (status = C)"), out.toString());
        // The accumulator is cleared to null, and its picker accepts country 0 or 1.
        assertTrue(out.contains("value accumulator=null") && out.contains("filter country.id in [0, 1]"), out.toString());
        // The picked item is saved as both its name and its id 902.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved ") && l.contains("basefetchitemname=公积金基数, basefetchitem=902")),
                out.toString());
        // A typed name that matches no item stops the save with an error naming it.
        assertTrue(out.contains("error 基数提取项目“不存在项目”不存在。") && out.contains("op save cancelled"), out.toString());
    }

    @Test
    void accumulatorNeedsACreateOrgAndATypedNameIsResolved() throws IOException {
        List<String> out = run("sinsbsfetchcfg-new.json");
        // On a new record the history-version control is hidden.
        assertTrue(out.contains("visible hisversion=false"), out.toString());
        // Without a create org, opening the accumulator picker draws a tip and is cancelled.
        assertTrue(out.contains("tip 请先填写“创建组织”。") && out.contains("f7 accumulator cancelled"), out.toString());
        // Once create org 100 is set, the accumulator filter also takes records of org 100 or with
        // no org.
        assertTrue(out.contains("filter (country.id in [0, 1]) AND ((createorg = 100) OR (createorg is null))"), out.toString());
        // The unmodified new-form example lists no second row.
        assertTrue(out.stream().noneMatch(l -> l.startsWith("row 1 ")), out.toString());
        // The typed name resolves to item 901 on save.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved ") && l.contains("basefetchitem=901")), out.toString());
    }

    @Test
    void recordsWithNoCountryAreOfferedWithTheCountrysOwn() throws IOException {
        // Adds record 303, with create org 100 and no country, right after the record whose create
        // org is 200. The text "\"createorg\": 200 }" must occur exactly once in the example for
        // this to work.
        List<String> out = Launcher.run(Files.readString(Path.of("examples/sinsbsfetchcfg-new.json")).replace("\"createorg\": 200 }",
                "\"createorg\": 200 }, { \"id\": 303, \"number\": \"AC03\", \"name\": \"通用\", \"createorg\": 100 }"));
        // The added record shows as row 1 with country=null, next to records of the country.
        assertTrue(out.contains("row 1 number=AC03 name=通用 country=null createorg=100(ORG100) status= enable="), out.toString());
    }
}
