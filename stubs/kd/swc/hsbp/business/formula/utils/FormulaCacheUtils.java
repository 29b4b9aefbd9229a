// Replacement for the sibling module's formula cache (kd.swc.hsbp): which calculation formulas (hsas_calformula
// records: name, originalformula) use an item, found by the item's unique code in the formula text.
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class FormulaCacheUtils {
    /** Code -> names of the formulas that use it, for the codes of the item type (e.g. "FC" for "FC_A01"). */
    public static Map<String, Set<String>> checkItemIsUsedForFormula(List<String> uniqueCodes, String itemType) {
        Map<String, Set<String>> used = new HashMap<>();
        for (DynamicObject formula : Store.query("hsas_calformula")) {
            String text = formula.getString("originalformula");
            for (String code : uniqueCodes) {
                if (code.startsWith(itemType + "_") && text != null && text.contains(code)) {
                    used.computeIfAbsent(code, k -> new LinkedHashSet<>()).add(formula.getString("name"));
                }
            }
        }
        return used;
    }
}
