/*
 * Validates the submission-date and submission-value settings of business item groups. Each method
 * returns true when its check passes, and a null bound or a null value always passes, so only
 * false signals an error.
 */
package kd.swc.hsbs.service;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 业务项目分组：提报日期、提报值的范围校验，true 为通过
 */
public class BizItemGroupService {

    public BizItemGroupService() {
    }

    /**
     * 提报最晚日期应晚于提报最早日期，任一为空时不校验
     */
    public boolean checkSubmitStartAndEndDate(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return true;
        }
        // The check is strict, so equal dates fail: a start and an end on the same instant return
        // false.
        return endDate.after(startDate);
    }

    /**
     * 提报日期在项目的最早、最晚日期范围内，范围为空的一端不校验
     */
    public boolean checkSubmitDateRange(Date earliestDate, Date lastDate, Date submitDate) {
        if (submitDate == null) {
            return true;
        }
        // Both bounds are inclusive, so a submission date equal to either the earliest or the
        // latest date passes.
        return (earliestDate == null || !submitDate.before(earliestDate))
            && (lastDate == null || !submitDate.after(lastDate));
    }

    /**
     * 提报最大输入值应≥提报最小输入值，任一为空时不校验
     */
    public boolean checkSubmitMaxAndMinVal(BigDecimal minVal, BigDecimal maxVal) {
        if (minVal == null || maxVal == null) {
            return true;
        }
        // Unlike the dates, equal values pass. compareTo ignores scale, so a minimum of 5 and a
        // maximum of 5.00 count as equal.
        return maxVal.compareTo(minVal) >= 0;
    }

    /**
     * 提报值在项目的最小、最大值范围内，范围为空的一端不校验
     */
    public boolean checkSubmitValueRange(BigDecimal minVal, BigDecimal maxVal, BigDecimal value) {
        if (value == null) {
            return true;
        }
        return (minVal == null || value.compareTo(minVal) >= 0)
            && (maxVal == null || value.compareTo(maxVal) <= 0);
    }
}
