/*
 * Covers the slip-view edit form: groups built from salary item types, moving items between
 * groups, summary checks, send-way and mail settings, duplicate display names, country switching
 * and the item picker. Most tests start from NEW_WITH_GROUPS, which opens a new view, sets country
 * 7 and picks types 2001 and 2002 as two groups, then append their own steps. Assertions often
 * read lines by position from a marker line, so they depend on the order events are reported.
 */
package kd.swc.hsbs.formplugin.web.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalarySlipViewEditTest {
    /**
     * Shared with SalarySlipSumViewEditTest. Datatype 1020 is amount and 1050 text; type 2001
     * holds 3001, 3002 and 3004, type 2002 only 3003.
     */
    static final String STORE = """
        "store": {
          "bd_country": [{"id": 7, "number": "CN"}, {"id": 8, "number": "HK"}],
          "hsbs_datatype": [{"id": 1020, "number": "amount"}, {"id": 1050, "number": "text"}],
          "hsbs_salaryitemtype": [{"id": 2001, "name": "Fixed pay", "areatype": "1", "enable": "1", "status": "C"},
                                  {"id": 2002, "name": "Deductions", "areatype": "1", "enable": "1", "status": "C"}],
          "hsbs_salaryitem": [
            {"id": 3001, "number": "SI001", "name": "Base salary", "salaryitemtype": 2001, "datatype": 1020, "areatype": "1", "enable": "1", "status": "C"},
            {"id": 3002, "number": "SI002", "name": "Days", "salaryitemtype": 2001, "datatype": 1050, "areatype": "1", "enable": "1", "status": "C"},
            {"id": 3003, "number": "SI003", "name": "Social ins.", "salaryitemtype": 2002, "datatype": 1020, "areatype": "1", "enable": "1", "status": "C"},
            {"id": 3004, "number": "SI004", "name": "Overtime", "salaryitemtype": 2001, "datatype": 1020, "areatype": "1", "enable": "1", "status": "C"}],
          "hsbs_bizitem": [{"id": 4001, "number": "BI001", "name": "OT hours", "datatype": 1020, "areatype": "1", "enable": "1", "status": "C"},
                           {"id": 4002, "number": "BI002", "name": "Leave", "datatype": 1050, "areatype": "1", "enable": "1", "status": "C"}]
        }""";
    /**
     * Left open inside the steps array: run appends more steps, each starting with a comma, and
     * then closes the array and the object.
     */
    static final String NEW_WITH_GROUPS = "{" + STORE + """
        , "open": {"form": "hsbs_salaryslipview", "status": "ADDNEW"},
          "steps": [{"set": "country", "value": 7}, {"op": "donothing_addgroup"},
                    {"pick": [2001, 2002]}""";

    private static List<String> run(String moreSteps) {
        return Launcher.run(NEW_WITH_GROUPS + moreSteps + "]}");
    }

    @Test
    void groupsComeFromTypesAndItemsMoveToAnotherGroup() {
        List<String> out = run(", {\"select\": \"subentryentity\", \"rows\": [1]}, {\"op\": \"donothing_movegroup\"},"
                + " {\"select\": \"entryentity\", \"rows\": [0]}, {\"op\": \"close_confirm\"}");
        // Group 0 takes every item of type 2001 whatever its datatype, so its count is 3; unlike
        // the summary view, text item 3002 is kept.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("rows entryentity [{id=0, seq=1, groupname=Fixed pay")
                && l.contains("item=3001") && l.contains("item=3002") && l.contains("itemcount=3")), out.toString());
        // The move dialog gets the source group's seq 1 and the other group, seq 2 with type 2002.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("showform hsbs_movegroup") && l.contains("\"fromParentSeq\":1")
                && l.contains("\"seq\":2") && l.contains("\"salaryItemType\":2002")), out.toString());
        int moved = out.indexOf("value entryentity[1].subentryentity[1].item=3002(SI002)");
        assertTrue(moved > 0, out.toString());
        // The item is written into the target group before it is deleted from group 0, and the
        // counts go from 3 and 1 to 2 and 2.
        assertTrue(out.indexOf("delete entryentity[0].subentryentity[1] rows=[1]") > moved, out.toString());
        assertTrue(out.contains("value entryentity[1].itemcount=2") && out.contains("value entryentity[0].itemcount=2"), out.toString());
    }

    @Test
    void movingNeedsTwoGroupsAndASelectedItem() {
        List<String> out = run(", {\"op\": \"donothing_movegroup\"}");
        assertTrue(out.contains("tip 请选择要移动分组的工资条项目。") && out.contains("op donothing_movegroup cancelled"), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("showform hsbs_movegroup")), out.toString());
    }

    @Test
    void summaryIsRefusedForAGroupWithANonAmountItem() {
        List<String> out = run(", {\"set\": \"isautoendsummary\", \"row\": 0, \"value\": true},"
                + " {\"set\": \"isautoendsummary\", \"row\": 1, \"value\": true}");
        // Row 0's group contains text item 3002, so turning summary on is rejected and switched
        // back to false in the next two lines; row 1's group holds only amount item 3003, so it is
        // accepted and enables the top-show flag.
        int first = out.indexOf("value entryentity[0].isautoendsummary=true");
        assertEquals("error 分组下包含数据类型不为金额的工资条项目，无法进行汇总。", out.get(first + 1));
        assertEquals("value entryentity[0].isautoendsummary=false", out.get(first + 2));
        int second = out.indexOf("value entryentity[1].isautoendsummary=true");
        assertEquals("enable isautoendtopshow[1]=true", out.get(second + 1));
    }

    @Test
    void saveNeedsASendWayAndClearsTheMailSettingsWhenMailIsOff() {
        // The first save has no send way chosen and is cancelled; the second has auto-send on but
        // mail off, and the saved record shows emailtheme cleared to null although it was set.
        List<String> out = run(", {\"op\": \"save\"}, {\"set\": \"emailtheme\", \"value\": \"Slip\"},"
                + " {\"set\": \"issendbyauto\", \"value\": true}, {\"op\": \"save\"}");
        assertTrue(out.contains("error 请至少选择一项发布方式。") && out.contains("op save cancelled"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved hsbs_salaryslipview") && l.contains("emailtheme=null")
                && l.contains("issendbyauto=true")), out.toString());
        assertTrue(out.contains("enable createorg=false"), out.toString());
    }

    @Test
    void mailPanelFollowsTheMailFlagAndLabelsInsertPlaceholders() {
        List<String> out = run(", {\"set\": \"issendbymail\", \"value\": true}, {\"click\": \"themenamelabel\"},"
                + " {\"click\": \"themenamelabel\"}, {\"click\": \"emailnumberlabel\"}, {\"set\": \"issendbymail\", \"value\": false}");
        int on = out.indexOf("value issendbymail=true");
        // Switching mail on makes sender and subject mandatory and shows the mail panel, in
        // exactly these three lines.
        assertEquals(List.of("mustinput mailsender=true", "mustinput emailtheme=true", "visible flexpanelemailap=true"),
                out.subList(on + 1, on + 4));
        // Each click on themenamelabel appends the employee-name placeholder, so two clicks give
        // it twice; the number label writes into the rich text editor instead.
        assertTrue(out.contains("value emailtheme={员工姓名}{员工姓名}"), out.toString());
        assertTrue(out.contains("text richtexteditorap={员工编号}"), out.toString());
        assertTrue(out.get(out.indexOf("value issendbymail=false") + 3).equals("visible flexpanelemailap=false"), out.toString());
    }

    @Test
    void autoSendPanelIsHiddenOnOpenWhileAutoSendIsOff() {
        List<String> out = Launcher.run("{" + STORE + ", \"open\": {\"form\": \"hsbs_salaryslipview\", \"status\": \"ADDNEW\"}}");
        assertTrue(out.contains("visible isautoendtopshow,isautoendsummary,flexpanelautoendap=false"), out.toString());
        assertFalse(out.contains("visible isautoendtopshow,isautoendsummary,flexpanelautoendap=true"), out.toString());
    }

    @Test
    void duplicateItemNameIsReportedAlsoAtTheSameRowOfAnotherGroup() {
        // Renaming group 1 row 0, Social ins., to the name of group 0 row 0 must give exactly one
        // error naming the renamed item; renaming it again to Unique must give none.
        List<String> out = run(", {\"set\": \"itemdisplayname\", \"parent\": 1, \"row\": 0, \"value\": \"Base salary\"},"
                + " {\"set\": \"itemdisplayname\", \"parent\": 1, \"row\": 0, \"value\": \"Unique\"}");
        assertEquals(1, out.stream().filter(l -> l.startsWith("error 工资条项目“Social ins.”的显示名称“Base salary”已存在")).count(),
                out.toString());
        assertTrue(out.stream().noneMatch(l -> l.contains("“Unique”")), out.toString());
    }

    @Test
    void duplicateItemNameNamesTheRenamedItemOfTheCurrentGroup() {
        // Row 1 of group 0, Days, takes the name of 3003 from the other group, and the error names
        // Days.
        List<String> out = run(", {\"set\": \"itemdisplayname\", \"parent\": 0, \"row\": 1, \"value\": \"Social ins.\"}");
        assertTrue(out.contains("error 工资条项目“Days”的显示名称“Social ins.”已存在，请重新输入。"), out.toString());
    }

    @Test
    void countrySwitchAsksFirstAndCancelKeepsTheOldCountry() {
        // The first switch to 8 is cancelled and country 7 stays; the second is confirmed and
        // clears the groups, so adding an item afterwards asks for groups first.
        List<String> out = run(", {\"set\": \"country\", \"value\": 8}, {\"answer\": \"Cancel\"}, {\"set\": \"country\", \"value\": 8},"
                + " {\"answer\": \"Yes\"}, {\"op\": \"donothing_addsalaryitem\"}");
        assertTrue(out.contains("confirm calllbackcountry 切换后将清空“工资条项目”，确定继续？"), out.toString());
        assertEquals("value country=7(CN)", out.get(out.indexOf("confirm calllbackcountry 切换后将清空“工资条项目”，确定继续？") + 1));
        assertTrue(out.contains("tip 请添加工资条项目分组信息。"), out.toString());
        assertTrue(out.contains("form country=8(HK)"), out.toString());
    }

    @Test
    void messageTemplatePickerNeedsASlipTemplate() {
        // The store holds no message template, so the picker is refused with an error and
        // cancelled.
        List<String> out = Launcher.run("{" + STORE + ", \"open\": {\"form\": \"hsbs_salaryslipview\", \"status\": \"ADDNEW\"},"
                + " \"steps\": [{\"f7\": \"msgtemplate\"}]}");
        assertTrue(out.contains("error 当前无可用消息模板，请前往“基础服务云>公共设置>消息设置>消息模板”进行新增。"), out.toString());
        assertTrue(out.contains("f7 msgtemplate cancelled"), out.toString());
    }

    @Test
    void pickedItemsArriveInTheCurrentGroupInTheChosenOrder() {
        // Selects group 1 and adds biz items 4001 and 4002 in the picker; the first do_moveto has
        // no row selected and is refused, and the second moves row 0 (4001) to row number 9, past
        // the two rows, so it lands last.
        List<String> out = run(", {\"select\": \"entryentity\", \"rows\": [1]}, {\"op\": \"donothing_addsalaryitem\"},"
                + " {\"check\": [\"BS_4001\", \"BS_4002\"]}, {\"op\": \"do_addcolumn\"}, {\"op\": \"do_moveto\"},"
                + " {\"select\": \"itemselectentry\", \"rows\": [0]}, {\"op\": \"do_moveto\"},"
                + " {\"set\": \"rownumber\", \"value\": 9}, {\"click\": \"btnok\"}, {\"op\": \"save\"}");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("tree treeviewap node hsbs_salaryitem/")), out.toString());
        assertTrue(out.contains("tip 请选择要执行的数据。") && out.contains("op do_moveto cancelled"), out.toString());
        // Group 1 already holds 3003 at seq 1, so the picked items follow at seq 2 and 3 in the
        // chosen order, 4002 then 4001, and the count becomes 3.
        assertTrue(out.contains("add entryentity[1].subentryentity[1] {id=0, seq=2, itemcategory=hsbs_bizitem, item=4002,"
                + " itemdatatype=1050, itemdisplayname=Leave, iszerodisplay=false, isemptydisplay=false}"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("add entryentity[1].subentryentity[2] {id=0, seq=3, itemcategory=hsbs_bizitem, item=4001")),
                out.toString());
        assertTrue(out.contains("value entryentity[1].itemcount=3"), out.toString());
    }
}
