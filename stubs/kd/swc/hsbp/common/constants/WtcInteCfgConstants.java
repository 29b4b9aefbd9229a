// Replacement for the sibling module's attendance-integration constants (kd.swc.hsbp): the scheme codes.
package kd.swc.hsbp.common.constants;

public class WtcInteCfgConstants {
    public static final Integer FIELD_SCHEME_ONE = 1;
    public static final Integer FIELD_SCHEME_THREE = 3;
}
