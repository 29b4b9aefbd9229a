/*
 * Checks enable, disable and delete on the fetch-config list, using the store built by chain,
 * which the other test classes also reuse. Enable is allowed for one selected row only, and a
 * cycle is refused. A chain deeper than five levels needs a confirm. Disabling a config whose item
 * another config references also needs a confirm.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class FetchConfigListTest {
    /** Configs 9001..9007 in a chain: 900n references item 100(n+1), which 900(n+1) produces. */
    static String chain(int length, boolean cycle) {
        StringBuilder items = new StringBuilder("'hsbs_fetchitem': [");
        StringBuilder configs = new StringBuilder("'hsbs_fetchconfig': [");
        StringBuilder links = new StringBuilder("'hsbs_fetchconfigitem': [");
        for (int i = 1; i <= length; i++) {
            // next is the item number that config i references. Inside the chain it is i+1. After
            // the last config it is 1 when cycle wraps around, and 0 otherwise, which leaves out
            // relationentity. For length 2 with cycle true, C1 references I2 and C2 references I1.
            int next = i == length ? (cycle ? 1 : 0) : i + 1;
            // Item i gets id 1000+i, with name and uniquecode 'I'+i. The ', ' separator is skipped
            // for the first element of each array.
            items.append(i > 1 ? ", " : "").append("{'id': ").append(1000 + i).append(", 'name': 'I").append(i)
                    .append("', 'uniquecode': 'I").append(i).append("'}");
            configs.append(i > 1 ? ", " : "").append("{'id': ").append(9000 + i).append(", 'name': 'C").append(i).append("', 'enable': '0'")
                    .append(next == 0 ? "" : ", 'relationentity': [{'valuetype': '4', 'comparevalue': 'I" + next + "'}]").append('}');
            // Link row i, with configtype '0', records that config 9000+i produces item 1000+i.
            // This ties a reference to I(i+1) to the next config.
            links.append(i > 1 ? ", " : "").append("{'id': ").append(i).append(", 'configtype': '0', 'fetchconfig': ").append(9000 + i)
                    .append(", 'fetchitem': ").append(1000 + i).append('}');
        }
        // The three arrays are joined as store text without outer braces, ready for run.
        return items + "], " + configs + "], " + links + "]";
    }

    private static List<String> run(String store, String steps) {
        return Launcher.run("{'store': {" + store + "}, 'open': {'form': 'hsbs_fetchconfig', 'list': true}, 'steps': [" + steps + "]}");
    }

    @Test
    void enablesOneConfigAndRefusesABatch() {
        // Selecting rows 0 and 1 together is refused. Row 1 alone, 9002, the chain end without a
        // condition, is then enabled, and 9001 never gets a record line.
        List<String> out = run(chain(2, false), "{'select': 'list', 'rows': [0, 1]}, {'op': 'enable'}, {'select': 'list', 'rows': [1]}, {'op': 'enable'}");
        int batch = out.indexOf("error 不允许批量启用，请重新选择数据。");
        assertEquals("op enable cancelled", out.get(batch + 1));
        assertTrue(out.contains("op enable ok"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("record hsbs_fetchconfig 9002 ") && l.contains("enable=1")), out.toString());
        assertTrue(out.stream().noneMatch(l -> l.startsWith("record hsbs_fetchconfig 9001 ")), out.toString());
    }

    @Test
    void cycleIsRefusedAndDeepChainWaitsForConfirm() {
        // With cycle true, C1 references I2 from C2 and C2 references I1 from C1.
        List<String> out = run(chain(2, true), "{'select': 'list', 'rows': [0]}, {'op': 'enable'}");
        int cycle = out.indexOf("error 取数配置【C1】【C2】存在循环依赖，请检查取数配置，并修改。");
        assertEquals("op enable cancelled", out.get(cycle + 1));

        out = run(chain(7, false), "{'select': 'list', 'rows': [0]}, {'op': 'enable'}, {'answer': 'Yes'}");
        int deep = out.indexOf("confirm fetch_too_many_notify 取数项目依赖层次将超过5层，可能增大计算框架复杂度以及计算性能损耗，确认继续？");
        // Seven linked configs exceed five levels. The first enable is cancelled right after the
        // confirm, and the answer Yes then leads to ok.
        assertEquals("op enable cancelled", out.get(deep + 1));
        assertTrue(out.subList(deep, out.size()).contains("op enable ok"), out.toString());
    }

    @Test
    void disableAsksWhenItemsAreReferencedAndDeleteIgnoresLinkRows() {
        // Row 1 is C2, which produces I2, and C1's condition references I2. After Yes, C2 is
        // disabled and then deleted despite its link row.
        List<String> out = run(chain(2, false), "{'select': 'list', 'rows': [1]}, {'op': 'disable'}, {'answer': 'Yes'}, {'op': 'delete'}");
        int confirm = out.indexOf("confirm checkFetchItemQuote 存在取数项目被其他配置关联，如果禁用会影响计算取数，确认继续？");
        assertEquals(List.of("detail 取数配置“C1”引用了取数项目：I2。", "op disable cancelled"), out.subList(confirm + 1, confirm + 3));
        assertTrue(out.contains("op disable ok"), out.toString());
        assertTrue(out.contains("deleted hsbs_fetchconfig 9002"), out.toString());
    }
}
