// Stand-in for the platform's number field.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
}
