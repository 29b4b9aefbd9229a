// Stand-in for the platform's multi-select combo field control; its value reads ",a,b,".
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
