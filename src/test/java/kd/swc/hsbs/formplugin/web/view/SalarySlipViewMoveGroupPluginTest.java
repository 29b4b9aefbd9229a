/*
 * Checks the group-move dialog: it lists the groups passed in its params, refuses confirmation
 * until a row is selected, and returns the chosen group with the source seq before closing.
 */
package kd.swc.hsbs.formplugin.web.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalarySlipViewMoveGroupPluginTest {
    @Test
    void returnsThePickedGroupOnlyOnceARowIsSelected() {
        List<String> out = Launcher.run("""
            {"open": {"form": "hsbs_movegroup", "params": {"fromParentSeq": 1, "entryentity": [
               {"seq": 2, "groupName": "Deductions", "groupDisplayName": "Deductions", "salaryItemType": 2002},
               {"seq": 3, "groupName": "Bonus", "groupDisplayName": "Bonus", "salaryItemType": 0}]}},
             "steps": [{"op": "close_confirm"}, {"select": "entryentity", "rows": [1]}, {"op": "close_confirm"}]}""");
        // Row 1 is built from the second param: its own seq is 2 while parentSeq keeps the group's
        // seq 3, and type 0 shows as null.
        assertTrue(out.contains("add entryentity[1] {id=0, seq=2, groupname=Bonus, groupdisplayname=Bonus, salaryitemtype=null,"
                + " parentSeq=3, struinstag=null}"), out.toString());
        int first = out.indexOf("tip 没有选中行");
        assertEquals("op close_confirm cancelled", out.get(first + 1));
        // The returned object carries the picked group's seq 3 and type 0, with fromParentSeq 1
        // passed through unchanged.
        assertTrue(out.contains("return {\"selectedObj\":{\"groupDisplayName\":\"Bonus\",\"groupName\":\"Bonus\",\"salaryItemType\":0,"
                + "\"seq\":3,\"struinstag\":0},\"fromParentSeq\":1}"), out.toString());
        assertTrue(out.indexOf("close hsbs_movegroup") > out.indexOf("op close_confirm ok"), out.toString());
    }
}
