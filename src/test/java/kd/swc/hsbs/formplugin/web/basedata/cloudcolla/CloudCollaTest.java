/*
 * Runs collaboration-setup scenarios, most of them JSON scripts under examples/ read by example,
 * and checks the lines the launcher prints. They cover operation types and classes tied to
 * business apps, and how a class form's status and buttons depend on the list it is opened from.
 * They also cover the app filters on lists and pickers, the trigger form's parameter fields taken
 * from entity metadata, and the payroll activity's pickers and required operation entries. Many
 * assertions check exact line positions, so a script and its test must change together.
 */
package kd.swc.hsbs.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CloudCollaTest {
    private static List<String> example(String name) throws IOException {
        // The path is relative to the working directory, so the tests must run from the directory
        // that holds examples/.
        return Launcher.run(Files.readString(Path.of("examples/" + name)));
    }

    @Test
    void operationClassBringsItsApplicationAndClearingKeepsIt() throws IOException {
        List<String> out = example("optype.json");
        // Picking class C1 sets the app to hsas and picking C2 switches it to hsbs, while clearing
        // the class leaves bizapp as it was.
        assertEquals(List.of("value operationcls=6001(C1)", "value bizapp=APP1(hsas)", "value operationcls=6002(C2)",
                "value bizapp=APP2(hsbs)", "value operationcls=null"), out.subList(1, 6));
        assertTrue(out.contains("form bizapp=APP2(hsbs)"), out.toString());
    }

    @Test
    void statusFollowsTheListTheFormIsOpenedFrom() throws IOException {
        List<String> own = example("opcls.json");
        // Opened from its own list, the class form is editable with save and cancel; opened from
        // another list, only close shows.
        int opened = own.indexOf("open hsbs_collaopcls EDIT page=page2");
        assertEquals(List.of("status EDIT", "billstatus EDIT", "visible btncancel,btnsave=true", "visible btnclose=false",
                "enable alias,description=true"), own.subList(opened + 1, opened + 6));
        List<String> other = example("opcls-other-list.json");
        int shown = other.indexOf("open hsbs_collaopcls EDIT page=page2");
        assertEquals(List.of("visible btnclose=true", "visible btncancel,btnsave=false"), other.subList(shown + 1, shown + 3));
    }

    @Test
    void listOpenedForAnAppListsOnlyThatAppsClasses() throws IOException {
        // The script is edited in memory so that C2 belongs to APP2 and the list opens with appid
        // hsas, which leaves C1 of APP1 as the only listed class.
        List<String> out = Launcher.run(Files.readString(Path.of("examples/opcls.json")).replace("\"C2\", \"bizapp\": \"APP1\"", "\"C2\", \"bizapp\": \"APP2\"")
                .replace("\"list\": true", "\"list\": true, \"params\": { \"appid\": \"hsas\" }"));
        assertTrue(out.contains("row 0 number=C1 name= bizapp=APP1(hsas) alias= description= enable= status="), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("number=C2")), out.toString());
    }

    @Test
    void applicationFilterIsLockedToTheAppPassedIn() throws IOException {
        // From another list, the bizapp filter is required, preset to APP1 and limited to that
        // app. With appid hsbs on the operation type list, it is optional and narrowed only by the
        // dbroute, visible and type conditions.
        assertTrue(example("opcls-other-list.json").contains(
                "filtercolumn bizapp.name mustinput=true default=APP1 items=[Payroll/APP1] filters=[number = hsas]"));
        List<String> hsbs = Launcher.run("{ \"open\": { \"form\": \"hsbs_collaoptype\", \"list\": true, \"params\": { \"appid\": \"hsbs\" } } }");
        assertEquals("filtercolumn bizapp.name mustinput=false default=null items=[] "
                + "filters=[((dbroute = swc) AND (visible = true)) AND (type = 0)]", hsbs.get(1));
    }

    @Test
    void triggerListOffersOnlyDefaultCloudApps() throws IOException {
        List<String> out = example("trigger-list.json");
        assertTrue(out.get(1).endsWith("filters=[bizcloud in [/U+QDTL900//, CLOUD2]]"), out.get(1));
        // The entity-object filter picker is limited to the SWC and SIT clouds and gets the app
        // ids as a JSON string parameter.
        assertTrue(out.contains("filterf7 entityobject.name filters=[bizappid.bizcloud.number in [SWC, SIT]] params={\"bizappids\":\"[\\\"APP1\\\",\\\"APP2\\\"]\"}"),
                out.toString());
        assertTrue(out.contains("filterf7 number filters=[] params={}"), out.toString());
    }

    @Test
    void triggerPicksParameterFieldsFromEntityMetadata() throws IOException {
        List<String> out = example("trigger-edit.json");
        // Adding a parameter before an entity object is chosen, and opening the entity picker
        // before an app is chosen, are each refused with a tip.
        assertEquals(List.of("tip 请先选择“实体对象”。", "op donothing_newparam cancelled", "tip 请先选择“协作应用”。",
                "f7 entityobject cancelled"), out.subList(1, 5));
        assertTrue(out.contains("filter bizappid = APP1") && out.contains("value operationcls=6001(C1)"), out.toString());
        assertTrue(out.contains("showform hsbs_entobjfieldsmodal status=VIEW params={\"entiytObject\":\"hsas_calperson\",\"selectedKeys\":[]}"),
                out.toString());
        assertTrue(out.contains("value paramentryentity[1].ismustinput=1"), out.toString());
        // lastIndexOf finds the second opening of the field modal, and the line after it must be
        // the first row added to that modal.
        int second = out.lastIndexOf("open hsbs_entobjfieldsmodal VIEW page=page4");
        assertTrue(out.get(second + 1).startsWith("add entryentity[0] {seq=1, id=org, fieldkey=org"), "chosen fields are left out");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_triggercolla") && l.contains("pluginentryentity=[{id=7005, seq=1, pluginapp=APP1")),
                out.toString());
    }

    @Test
    void unknownParameterFieldIsNamedAndTheOthersKeepTheirRows() throws IOException {
        List<String> out = example("trigger-load.json");
        // The stored trigger names a field the entity lacks: the error names it, and the remaining
        // fields still fill rows 1 and 2.
        assertEquals("error 无法对应的字段为：“bogus”", out.get(4));
        assertEquals("value paramentryentity[1].fieldname=Org", out.get(5));
        assertTrue(out.contains("value paramentryentity[2].fieldname=Name") && out.contains("visible bar_modify=false"), out.toString());
    }

    @Test
    void payrollActivityFiltersItsPickersAndNeedsAnOperation() throws IOException {
        List<String> out = example("payrollact.json");
        // Adding an entry before an app is chosen, and saving with no operation info, are each
        // refused with a tip and cancelled.
        assertEquals(List.of("tip 请先选择“协作应用”。", "op newentry cancelled", "tip 请填写“协作操作信息”。", "op save cancelled"),
                out.subList(1, 5));
        assertTrue(out.contains("filter bizcloud in [/U+QDTL900//]") && out.contains("filter bizapp.id = APP1"), out.toString());
        // Row 0 is marked as a preset trigger, and the next operation picker excludes class 6101.
        assertTrue(out.contains("value entryentity[0].istriggercollasyspreset=true") && out.contains("filter id not in [6101]"), out.toString());
        assertTrue(out.contains("value entryentity[1].istriggercollasyspreset=false") && out.contains("op save ok"), out.toString());
    }
}
