// Replacement for the sibling module's pay-frequency types (kd.swc.hsbp): the names kept in hsbs_calfrequency.type.
package kd.swc.hsbp.common.enums;

public enum CalFrequencyEnum {
    YEAR, HALF_YEAR, SEASON, MONTH, HALF_MONTH, WEEK, BIWEEKLY, DAY, OTHER
}
