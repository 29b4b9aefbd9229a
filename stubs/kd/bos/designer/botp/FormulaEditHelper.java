// Stand-in for the platform's formula editor helper: inserts text at the end of a text field's expression.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    public static void insertExpression(IFormView view, String btnKey, String fieldKey, String text) {
        Object old = view.getModel().getValue(fieldKey);
        String expression = old == null ? "" : old.toString();
        view.getModel().setValue(fieldKey, expression + (expression.isEmpty() || expression.endsWith(" ") ? "" : " ") + text + " ");
    }
}
