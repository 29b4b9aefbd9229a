// Replacement for the sibling module's calculation-item tree constants: the item categories' codes and entities.
package kd.swc.hsbp.common.constants;

public interface CalItemTreeConstants {
    String SALARY_ITEM = "hsbs_salaryitem";
    String BIZ_ITEM = "hsbs_bizitem";
    String FETCH_ITEM = "hsbs_fetchitem";
    String SUPPORT_ITEM = "hsbs_supportitem";
}
