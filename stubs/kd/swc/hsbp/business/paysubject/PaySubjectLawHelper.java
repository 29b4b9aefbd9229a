// Replacement for the sibling module's pay-subject legal-entity helper (kd.swc.hsbp): whether a pay subject must name a
// legal entity, from the stored "needlaw" value of the salary parameter "paysubject".
package kd.swc.hsbp.business.paysubject;

import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

public class PaySubjectLawHelper {
    public static boolean getLawIsMust() {
        Object needLaw = SWCSalaryParameterServiceHelper.getSalaryParam("paysubject", "needlaw");
        return needLaw != null && Boolean.parseBoolean(String.valueOf(needLaw));
    }
}
