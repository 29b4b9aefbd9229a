/*
 * Exercises the hsbs_bizitemgroup edit form. The stored scripts cover adding items, whose bounds
 * and scale are copied into rows, checks of submit ranges and dates against each item's limits,
 * the style tab, the confirmation before audit, and deleting rows where items in use are kept. The
 * inline scripts cover the org filter of the period type picker, the draft state of a new group,
 * moving between wizard steps, and an item with no maximum.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitemgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class BizItemGroupEditTest {
    /**
     * Package-private so that BizItemGroupListTest can reuse it; it reads examples/<example> and
     * runs it.
     */
    static List<String> run(String example) throws IOException {
        return Launcher.run(Files.readString(Path.of("examples/" + example)));
    }

    @Test
    void itemsCarryTheirBoundsSubmitRangesAreCheckedAndAuditIsConfirmed() throws IOException {
        List<String> out = run("bizitemgroup-edit.json");
        // Adding items opens the item picker with filterLeftTree set to 1.
        assertTrue(out.contains("showform hsbs_bizitem status=ADDNEW params={\"filterLeftTree\":\"1\"}"), out.toString());
        // The added row carries the item's bounds and scale, with the bounds shown at 2 decimals.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("add entryentity[0]") && l.contains("maxvalue=100.00, minvalue=0.00, decimalscale=2")),
                out.toString());
        assertTrue(out.contains("enable submitstartdate,submitenddate[1]=true"), out.toString());
        // Row 1's submit max is below its submit min and lies outside 0.00~100.00; row 2's submit
        // dates lie outside the item's date range.
        assertTrue(out.contains("error “业务项目构成”第1行：提报最大输入值应≥提报最小输入值。"), out.toString());
        assertTrue(out.contains("error “业务项目构成”第1行：请确保提报的最大输入值在项目的最大和最小值范围内：0.00~100.00。"), out.toString());
        assertTrue(out.contains("error “业务项目构成”第2行：请确保提报日期在项目日期范围内：2024-01-01~2024-12-31。"), out.toString());
        assertTrue(out.contains("tab tabap=stylesettingap") && out.contains("hint verticaltable <p>纵向<img src=\"http://localhost:8080/ierp/img/v.png\"></p>"),
                out.toString());
        int confirm = out.indexOf("confirm auditCalBack 审核成功后将不可修改【期间类型】和【导入及查看样式设置】，是否继续？");
        // After the confirmation, the audit op is cancelled and the next line sets isaudit to 1; a
        // later audit then succeeds.
        assertTrue(confirm > 0 && out.get(confirm + 1).equals("op audit cancelled") && out.get(confirm + 2).equals("value isaudit=1"),
                out.toString());
        assertTrue(out.contains("op audit ok"), out.toString());
    }

    @Test
    void onlyUnusedItemsAreDeletedAndTheUsedOnesAreReported() throws IOException {
        List<String> out = run("bizitemgroup-delete.json");
        assertTrue(out.contains("delete entryentity[0] rows=[0]"), out.toString());
        // One of two rows is deleted; BI02 is referenced by business data, so the result form
        // reports it as the one failure.
        assertTrue(out.contains("showform bos_operationresult status=ADDNEW params={\"hasMore\":false,\"title\":\"共2条数据，删除成功1条，失败1条。\","
                + "\"errorMsg\":\"BI02 入职日期已经被业务数据引用，不能删除。\\r\\n\"}"), out.toString());
        assertTrue(out.contains("value currencyfilltype=1") && out.contains("tab tabap=rangesettingap"), out.toString());
    }

    @Test
    void periodTypePickerLeavesOutAnotherOrgsTypes() {
        // Two period types are owned by orgs 100 and 200; with createorg set to 100, only East may
        // be offered.
        List<String> out = Launcher.run("{'store': {'bos_org': [{'id': 100}, {'id': 200}], 'hsbs_calperiodtype': [{'id': 31, 'name': 'East',"
                + " 'createorg': 100, 'enable': '1', 'status': 'C'}, {'id': 32, 'name': 'West', 'createorg': 200, 'enable': '1', 'status': 'C'}]},"
                + " 'open': {'form': 'hsbs_bizitemgroup', 'status': 'ADDNEW'}, 'steps': [{'set': 'createorg', 'value': 100}, {'f7': 'calperiodtype'}]}");
        assertTrue(out.stream().anyMatch(l -> l.contains("name=East")), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("name=West")), out.toString());
    }

    @Test
    void aNewGroupStartsAsADraftWithTheWizardLocked() {
        List<String> out = Launcher.run("{'open': {'form': 'hsbs_bizitemgroup', 'status': 'ADDNEW'}}");
        // A new group has status A, and its wizard panel is disabled.
        assertTrue(out.contains("enable wizardap=false") && out.contains("form status=A"), out.toString());
    }

    @Test
    void stepsThereAndBackKeepAnUnsavedEditAndHideSubmitOnTheRangeStep() {
        // Group 3001 in status B is renamed, moved one step forward and back, then closed; the
        // rename must still be unsaved, and the range step hides back, save and submit.
        List<String> out = Launcher.run("{'store': {'bos_org': [{'id': 100}], 'hsbs_bizitemgroup': [{'id': 3001, 'name': 'Group', 'createorg': 100,"
                + " 'status': 'B', 'currencyfilltype': '1', 'modeltype': '1'}]}, 'open': {'form': 'hsbs_bizitemgroup', 'status': 'EDIT', 'pk': 3001},"
                + " 'steps': [{'set': 'name', 'value': 'Renamed'}, {'op': 'donothing_nextpage'}, {'op': 'donothing_beforepage'}, {'close': true}]}");
        assertTrue(out.contains("visible beforestep,bar_save,bar_submit=false") && out.contains("unsaved hsbs_bizitemgroup"), out.toString());
    }

    @Test
    void anItemWithNoMaximumTakesAnyValueAboveItsMinimum() {
        // Item 2106 has min 100.5, no max (ismaxvalnull 1) and scale 2, so its row shows an empty
        // max and a min of 100.50.
        List<String> out = Launcher.run("{'store': {'bos_org': [{'id': 100}], 'hsbs_datatype': [{'id': 1010}], 'hsbs_bizitem': [{'id': 2106,"
                + " 'datatype': 1010, 'scalelimit': '2', 'minvalue': 100.5, 'ismaxvalnull': '1', 'isminvalnull': '0', 'enable': '1', 'status': 'C'}]},"
                + " 'open': {'form': 'hsbs_bizitemgroup', 'status': 'ADDNEW'}, 'steps': [{'set': 'createorg', 'value': 100}, {'item': 'addbizitem'},"
                + " {'pick': [2106]}, {'set': 'submitmaxvalue', 'row': 0, 'value': 500}, {'set': 'submitminvalue', 'row': 0, 'value': 50}]}");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("add entryentity[0]") && l.contains("maxvalue=, minvalue=100.50")), out.toString());
        // Submit max 500 passes because there is no upper limit, but submit min 50 is below 100.50
        // and draws the error, whose range has an empty upper end.
        assertEquals(List.of("value entryentity[0].submitminvalue=50", "error “业务项目构成”第1行：请输入符合项目最大、最小值范围的最小值：100.50~ 。"),
                out.subList(out.indexOf("value entryentity[0].submitmaxvalue=500") + 1, out.indexOf("value entryentity[0].submitmaxvalue=500") + 3));
    }
}
