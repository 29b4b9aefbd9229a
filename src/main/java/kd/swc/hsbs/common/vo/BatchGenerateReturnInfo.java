/*
 * Carries the settings chosen on the batch period-generation page, together with the outcome of
 * the run, as one Serializable object. The outcome is the first and the last generated period.
 * Every member is a plain getter or setter: nothing is checked, defaulted or derived here, so
 * callers must validate the values themselves.
 */
package kd.swc.hsbs.common.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 批量生成期间：生成页面返回的设置，以及生成结果（首个、末个期间）
 */
public class BatchGenerateReturnInfo implements Serializable {

    /**
     * A fixed serialVersionUID means deserialization no longer depends on the compiler-computed
     * default, which would change with any edit to the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The calculation frequency is kept twice, as a type code and as the id of its record. The id
     * is a boxed Long, so it stays null until set, unlike the int fields below.
     */
    private String calFrequencyType;
    private Long calFrequencyPkValue;
    /**
     * The int fields default to 0 when never set, so a caller cannot tell an unset count or day
     * from an explicit 0.
     */
    private int createRowCount;
    /**
     * monthDay and the two half-month days are separate ints. Which of them matters depends on
     * calFrequencyType, and this class does not enforce that.
     */
    private int monthDay;
    private int halfMonthFirstDay;
    private int halfMonthSecDay;
    private Date startDate;
    /**
     * The period date has only a use-field setting. The rate date and the pay date each come as a
     * trio: which field to use, a rule code, and a day number.
     */
    private String periodDateUseField;
    private String rateDateUseField;
    private String rateDateRule;
    private int rateDateDay;
    private String payDateUseField;
    private String payDateRule;
    private int payDateDay;
    /**
     * Both period maps are null until set. The object serializes only if the maps stored here are
     * themselves serializable.
     */
    private Map<String, String> firstPeriod;
    private Map<String, String> lastPeriod;

    public String getCalFrequencyType() {
        return calFrequencyType;
    }

    public void setCalFrequencyType(String calFrequencyType) {
        this.calFrequencyType = calFrequencyType;
    }

    public Long getCalFrequencyPkValue() {
        return calFrequencyPkValue;
    }

    public void setCalFrequencyPkValue(Long calFrequencyPkValue) {
        this.calFrequencyPkValue = calFrequencyPkValue;
    }

    public int getCreateRowCount() {
        return createRowCount;
    }

    public void setCreateRowCount(int createRowCount) {
        this.createRowCount = createRowCount;
    }

    public int getMonthDay() {
        return monthDay;
    }

    public void setMonthDay(int monthDay) {
        this.monthDay = monthDay;
    }

    public int getHalfMonthFirstDay() {
        return halfMonthFirstDay;
    }

    public void setHalfMonthFirstDay(int halfMonthFirstDay) {
        this.halfMonthFirstDay = halfMonthFirstDay;
    }

    public int getHalfMonthSecDay() {
        return halfMonthSecDay;
    }

    public void setHalfMonthSecDay(int halfMonthSecDay) {
        this.halfMonthSecDay = halfMonthSecDay;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getPeriodDateUseField() {
        return periodDateUseField;
    }

    public void setPeriodDateUseField(String periodDateUseField) {
        this.periodDateUseField = periodDateUseField;
    }

    public String getRateDateUseField() {
        return rateDateUseField;
    }

    public void setRateDateUseField(String rateDateUseField) {
        this.rateDateUseField = rateDateUseField;
    }

    public String getRateDateRule() {
        return rateDateRule;
    }

    public void setRateDateRule(String rateDateRule) {
        this.rateDateRule = rateDateRule;
    }

    public int getRateDateDay() {
        return rateDateDay;
    }

    public void setRateDateDay(int rateDateDay) {
        this.rateDateDay = rateDateDay;
    }

    public String getPayDateUseField() {
        return payDateUseField;
    }

    public void setPayDateUseField(String payDateUseField) {
        this.payDateUseField = payDateUseField;
    }

    public String getPayDateRule() {
        return payDateRule;
    }

    public void setPayDateRule(String payDateRule) {
        this.payDateRule = payDateRule;
    }

    public int getPayDateDay() {
        return payDateDay;
    }

    public void setPayDateDay(int payDateDay) {
        this.payDateDay = payDateDay;
    }

    public Map<String, String> getFirstPeriod() {
        return firstPeriod;
    }

    public void setFirstPeriod(Map<String, String> firstPeriod) {
        this.firstPeriod = firstPeriod;
    }

    public Map<String, String> getLastPeriod() {
        return lastPeriod;
    }

    public void setLastPeriod(Map<String, String> lastPeriod) {
        this.lastPeriod = lastPeriod;
    }
}
