/*
 * Runs one script on the plugin fetch-config list. Enabling two rows at once is refused. Disabling
 * 7001 asks first, because its output item 1001 is compared in config 9001's condition. After Yes,
 * the config is disabled and then deleted.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class CustFetchConfigListTest {
    @Test
    void batchEnableIsRefusedAndDisableAsksAboutReferencedItems() {
        List<String> out = Launcher.run("{'store': {'hsbs_fetchitem': [{'id': 1001, 'name': 'Base pay', 'uniquecode': 'FI001'}],"
                + " 'hsbs_custfetchconfig': [{'id': 7001, 'name': 'P1', 'enable': '1'}, {'id': 7002, 'name': 'P2', 'enable': '0'}],"
                + " 'hsbs_fetchconfig': [{'id': 9001, 'name': 'Pay cfg', 'relationentity': [{'valuetype': '4', 'comparevalue': 'FI001'}]}],"
                + " 'hsbs_fetchconfigitem': [{'id': 1, 'configtype': '2', 'custfetchconfig': 7001, 'fetchitem': 1001}]},"
                + " 'open': {'form': 'hsbs_custfetchconfig', 'list': true},"
                + " 'steps': [{'select': 'list', 'rows': [0, 1]}, {'op': 'enable'}, {'select': 'list', 'rows': [0]}, {'op': 'disable'},"
                + " {'answer': 'Yes'}, {'op': 'delete'}]}");
        // The batch refusal error is immediately followed by the cancelled enable.
        assertEquals("op enable cancelled", out.get(out.indexOf("error 不允许批量启用，请重新选择数据。") + 1));
        int confirm = out.indexOf("confirm checkFetchItemQuote 存在取数项目被其他配置关联，如果禁用会影响计算取数，确认继续？");
        // The first disable stops right after the confirm and one detail line naming the
        // referencing config and item. The later 'op disable ok' comes after the answer Yes.
        assertEquals(List.of("detail 取数配置“Pay cfg”引用了取数项目：Base pay。", "op disable cancelled"), out.subList(confirm + 1, confirm + 3));
        assertTrue(out.containsAll(List.of("op disable ok", "deleted hsbs_custfetchconfig 7001")), out.toString());
    }
}
