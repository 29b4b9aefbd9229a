/*
 * Runs the insurance item mapping scheme edit example. Each row shows its insurance item's group
 * and name. The item picker keeps items of the salary item's storage type. Added rows carry the
 * salary item. Saving without rights to the payroll org is cancelled.
 */
package kd.swc.hsbs.formplugin.web.insurancemap;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class InsuranceItemMappingSchemeEditTest {
    @Test
    void rowsShowTheirItemsAndPickAnItemOfTheSameTypeButSaveNeedsTheOrg() throws IOException {
        List<String> out = InsuranceBaseFetchCfgEditTest.run("insurproscheme-edit.json");
        // Row 0 shows the group name 养老保险 of its insurance item.
        assertTrue(out.contains("value entityentity[0].groupname=养老保险"), out.toString());
        // The picker is filtered to the num storage type, and II002 is the row offered.
        assertTrue(out.contains("filter datatype.storagetype = num") && out.contains("row 0 number=II002 name=缴费基数 country=1(CN) datatype=12(num)"),
                out.toString());
        assertTrue(out.contains("value entityentity[1].insuranceitemname=缴费基数"), out.toString());
        // The added row 2 carries salary item 4003.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("add entityentity[2]") && l.contains("salaryitem=4003")), out.toString());
        // the row's own salary-item picker is filtered like the add button's, without the rows' items
        assertTrue(out.stream().anyMatch(l -> l.startsWith("filter ((((((salaryitemtype.id = 1393357138549742592) AND (id not in [4001, 4002, 4003]))")),
                out.toString());
        // The save is cancelled because there is no permission on the payroll management org
        // 华东薪酬组织.
        assertTrue(out.contains("error 暂无算发薪管理组织“华东薪酬组织”权限，操作失败。") && out.contains("op save cancelled"), out.toString());
        // The entry rows are cleared.
        assertTrue(out.contains("clear entityentity"), out.toString());
    }
}
