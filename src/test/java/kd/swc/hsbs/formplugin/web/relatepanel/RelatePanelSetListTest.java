/*
 * Checks two list menu items. Refreshing the related-page cache drops only the current language's
 * entries for entity types that are both audited and enabled. Generating config data needs exactly
 * one selected setting; it deletes the setting's old page configs, saves one per related form, and
 * then drops the cached pages. Cache keys are relatePage_ followed by the entity-type id and the
 * locale, such as relatePage_42zh_CN.
 */
package kd.swc.hsbs.formplugin.web.relatepanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class RelatePanelSetListTest {
    @Test
    void refreshDropsOnlyTheCurrentLanguagesPagesOfAuditedEnabledEntityTypes() {
        // Type 42 is audited and enabled, 43 is disabled, and 44 is not audited. The cache also
        // holds an en_US entry for 42.
        List<String> out = Launcher.run("""
                { "store": { "hsbs_entitytype": [ {"id": 42, "status": "C", "enable": "1"}, {"id": 43, "status": "C", "enable": "0"},
                             {"id": 44, "status": "A", "enable": "1"} ] },
                  "appcache": { "hsbp": { "relatePage_42zh_CN": "x", "relatePage_43zh_CN": "y", "relatePage_42en_US": "z", "relatePage_44zh_CN": "w" } },
                  "open": { "form": "hsbs_relatepanelset", "list": true }, "steps": [ { "item": "tblrefreshcache" } ] }""");
        // Of the four keys only relatePage_42zh_CN is dropped: 43 and 44 fail the filter, and the
        // en_US entry belongs to another language.
        assertEquals(List.of("uncached relatePage_42zh_CN", "success refresh cache success!"), out.subList(1, 3));
    }

    @Test
    void generatingNeedsExactlyOneSettingAndReplacesItsRelatedPages() {
        // Setting S1 has two related forms, Person and Job. Page config 90 already belongs to it.
        List<String> out = Launcher.run("""
                { "store": { "hsbs_entitytype": [ {"id": 42} ],
                             "hsbs_filedetaildisplayset": [ {"id": 1, "number": "S1", "entitytype": 42, "entryentity": [
                                 {"seq": 1, "relateform": "hrpi_person", "relatename": "Person"}, {"seq": 2, "relateform": "hrpi_job", "relatename": "Job"} ]},
                               {"id": 2, "number": "S2", "entitytype": 42} ],
                             "hsbs_relatepagecfg": [ {"id": 90, "number": "old", "displayset": 1} ] },
                  "appcache": { "hsbp": { "relatePage_42zh_CN": "x" } },
                  "open": { "form": "hsbs_filedetaildisplayset", "list": true },
                  "steps": [ { "item": "genconfdata" }, { "select": "list", "rows": [0, 1] }, { "item": "genconfdata" },
                             { "select": "list", "rows": [0] }, { "item": "genconfdata" } ] }""");
        // Generating with nothing selected and with two rows selected each draws the one-row tip.
        assertEquals(2, out.stream().filter(l -> l.equals("tip 请选择一行数据进行操作。")).count(), out.toString());
        // The old page config 90 of setting S1 is deleted before new ones are saved.
        assertTrue(out.contains("deleted hsbs_relatepagecfg 90"), out.toString());
        // The number is the setting's number joined with the row's seq, so S1 and seq 2 give S1_2
        // for the Job row.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_relatepagecfg ") && l.contains("number=S1_2, name=Job, displayset=1, entitytype=42, formid=hrpi_job")), out.toString());
        // The cache entry for type 42 is dropped just before the success message.
        assertEquals(List.of("uncached relatePage_42zh_CN", "success 生成配置数据成功。"), out.subList(out.indexOf("success 生成配置数据成功。") - 1, out.indexOf("success 生成配置数据成功。") + 1));
    }
}
