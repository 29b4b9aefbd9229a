/*
 * Drives the field-map edit form through the launcher with the scripted example in
 * examples/fieldmap-edit.json and checks the printed lines: the first-choose-activity tip, the
 * picker filters, the tile headers drawn after a tree click, the type-mismatch error, the saved
 * detail rows, search, unmapping and replacing the activity. Each test runs the same example. The
 * second and third tests first change it with a plain String.replace, so the replaced fragments
 * must match the example text exactly, spaces included; otherwise the replace changes nothing and
 * the later assertions fail.
 */
package kd.swc.hsbs.formplugin.web.fieldmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class FieldMapEditTest {
    /**
     * Path.of resolves against the working directory, so the tests must run where the examples
     * folder sits.
     */
    private static String example() throws Exception {
        return Files.readString(Path.of("examples/fieldmap-edit.json"));
    }

    @Test
    void entitiesOfTheActivityAreMappedToApiFieldsByTiles() throws Exception {
        List<String> out = Launcher.run(example());
        assertTrue(out.contains("tip 请先选择“协作活动”。"), out.toString());
        assertTrue(out.contains("filter id in [101, 102]"), out.toString());
        assertTrue(out.contains("filter id in [hsbs_bizitemcategory, hsbs_salaryitemtype]"), out.toString());
        // The header lines must fall within the five lines that start at this tree click. If the
        // click line is absent, indexOf gives -1 and subList throws before any assertion message
        // is built.
        int drawn = out.indexOf("tree pairtree click hsbs_bizitemcategory#1001");
        // The bracketed counts are the field totals on each side after drawing: 6 target-entity
        // fields and 2 API fields.
        assertTrue(out.subList(drawn, drawn + 5).containsAll(List.of("text lbl_soucehead=目标实体字段(6)", "text lbl_targethead=API字段(2)")),
                out.toString());
        assertTrue(out.contains("error 请选择与字段类型相符的选项。"), out.toString());
        assertTrue(out.contains("tree pairtree node root/hsbs_bizitemcategory#1001 Business item category(1)"), out.toString());
        // One saved line must carry the API deployment 1001 and a detail row that pairs target
        // field name with API field teamname of hrpi_team.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_fieldmap") && l.contains("apideploy=1001, fieldmapdetail=[{id=")
                && l.contains("targetobjectfield=name, subscibeapifield=teamname, subscibeobject=hrpi_team}]")), out.toString());
        // Two lines after the search step, the target header count falls from 6 to 1, so searching
        // "num" narrows the listed fields.
        assertEquals("text lbl_soucehead=目标实体字段(1)", out.get(out.indexOf("search search_source num") + 2));
        // Confirming the unmap deletes detail row 0 of entry row 0, and the delete must be the
        // very next line.
        assertEquals("delete entryentity[0].fieldmapdetail[0] rows=[0]", out.get(out.indexOf("confirm unmap 确认解除关联？") + 1));
        assertTrue(out.contains("error 请选择需要解除关联的字段。"), out.toString());
        // The example answers No to the change-activity confirmation, so the line after it keeps
        // the activity at 101(PA101) instead of clearing rows.
        int replaced = out.indexOf("confirm payrollact 更改协作活动，将清空目标实体与API实体设置和字段关联设置，确认更改？");
        assertEquals("value payrollact=101(PA101)", out.get(replaced + 1));
    }

    @Test
    void replacingTheActivityAndAgreeingClearsTheRows() throws Exception {
        // Turning the example's No answer into Yes makes the same activity change go through.
        List<String> out = Launcher.run(example().replace("{ \"answer\": \"No\" }", "{ \"answer\": \"Yes\" }"));
        int replaced = out.indexOf("confirm payrollact 更改协作活动，将清空目标实体与API实体设置和字段关联设置，确认更改？");
        // Agreeing deletes both entry rows, 0 and 1, and the form then shows activity 102.
        assertEquals("delete entryentity[0] rows=[0, 1]", out.get(replaced + 1));
        assertTrue(out.contains("form payrollact=102(PA102)"), out.toString());
    }

    @Test
    void aBaseDataFieldMapsToAStringApiField() throws Exception {
        // The second click is switched from API field headcount to teamname, right after source
        // field createorg, so a base-data field is paired with a string API field.
        List<String> out = Launcher.run(example().replace("createorg\" }, { \"click\": \"flex_fieldum#target#hrpi_team#headcount", "createorg\" }, { \"click\": \"flex_fieldum#target#hrpi_team#teamname"));
        // The drawn tile for source field createorg is emitted as JSON with width 12%, font size
        // 12 and name 实体.
        assertTrue(out.stream().anyMatch(l -> l.contains("\"lbl_#ft#source#hsbs_bizitemcategory#createorg\",\"width\":\"12%\",\"fontSize\":12,\"name\":\"实体\"")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_fieldmap") && l.contains("targetobjectfield=createorg, subscibeapifield=teamname")), out.toString());
    }
}
