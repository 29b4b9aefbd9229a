// Stand-in for the platform's organisation field control: a base-data field on organisations.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
