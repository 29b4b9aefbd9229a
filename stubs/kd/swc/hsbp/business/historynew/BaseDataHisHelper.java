// Replacement for the sibling module's history base-data helper (kd.swc.hsbp): history pages are opened with the custom
// parameter "isHisPage"; the current version of a history record has iscurrentversion "1".
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {
    public static boolean isHisPage(IFormView view) {
        return Boolean.parseBoolean(String.valueOf((Object) view.getFormShowParameter().getCustomParam("isHisPage")));
    }

    /** Whether the view is the history list or was opened from it. */
    public static boolean isHisList(IFormView view) {
        return isHisPage(view) || view.getParentView() != null && isHisPage(view.getParentView());
    }

    public static boolean isCurrPage(IFormView view) {
        return !isHisPage(view);
    }

    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }
}
