// Stand-in for the platform's confirm kinds.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
