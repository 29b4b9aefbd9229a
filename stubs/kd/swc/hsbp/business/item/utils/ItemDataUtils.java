// Replacement for the sibling module's item-data helper (kd.swc.hsbp): the rounding of a data-round record
// (hsbs_dataround, whose number names the rounding, e.g. HALF_UP, UP, DOWN).
package kd.swc.hsbp.business.item.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ItemDataUtils {
    public static RoundingMode getRoundingMode(long dataroundId) {
        DynamicObject dataround = Store.load("hsbs_dataround", dataroundId);
        if (dataround == null) {
            throw new IllegalArgumentException("no hsbs_dataround record " + dataroundId);
        }
        return RoundingMode.valueOf(dataround.getString("number").toUpperCase());
    }
}
