// Replacement for the sibling module's history base-data constants (kd.swc.hsbp): the data statuses of valid versions
// ("0" to take effect, "1" in effect).
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {
    public static List<String> getValidStatus() {
        return Arrays.asList("0", "1");
    }
}
