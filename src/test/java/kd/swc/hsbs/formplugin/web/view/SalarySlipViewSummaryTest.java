package kd.swc.hsbs.formplugin.web.view;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Launcher;

/** The summary edit and the summary-report page add nothing of their own: they open with their bases' behaviour. */
class SalarySlipViewSummaryTest {
    @Test
    void summaryFormsOpen() {
        List<String> out = Launcher.run("""
            {"store": {"hsbs_salaryslipview": [{"id": 501, "number": "V001"}]}, "open": {"form": "hsbs_salaryslipviewsum", "pk": 501},
             "steps": [{"open": {"form": "hsbs_slipsumreport"}}, {"close": true}]}""");
        assertTrue(out.containsAll(List.of("open hsbs_salaryslipviewsum EDIT page=page1", "open hsbs_slipsumreport ADDNEW page=page2",
                "close hsbs_slipsumreport", "form number=V001")), out.toString());
    }
}
