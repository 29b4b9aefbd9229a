/*
 * Checks list hyperlinks on slip views: a link opens the view in edit mode, and after a view is
 * deleted a link reports that the data no longer exists.
 */
package kd.swc.hsbs.formplugin.web.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

class SalarySlipViewListTest {
    @Test
    void linksOpenAViewOnlyWhileItExists() {
        List<String> out = Launcher.run("""
            {"store": {"hsbs_salaryslipview": [{"id": 501, "number": "V001"}, {"id": 502, "number": "V002"}]},
             "open": {"form": "hsbs_salaryslipview", "list": true},
             "steps": [{"hyperlink": "number", "row": 0}, {"close": true}, {"select": "list", "rows": [1]}, {"op": "delete"},
                       {"hyperlink": "name", "row": 1}, {"hyperlink": "country", "row": 1}]}""");
        // Exactly one page2 open is expected; the line after the delete result is the missing-data
        // error, and the one after that is an edit showform.
        assertEquals(1, out.stream().filter(l -> l.equals("open hsbs_salaryslipview EDIT page=page2")).count(), out.toString());
        int deleted = out.indexOf("op delete ok");
        assertEquals("error 数据已不存在。", out.get(deleted + 1));
        assertTrue(out.get(deleted + 2).startsWith("showform hsbs_salaryslipview status=EDIT"), out.toString());
    }
}
