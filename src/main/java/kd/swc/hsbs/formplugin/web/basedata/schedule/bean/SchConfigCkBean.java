/*
 * Serializable holder pairing a tip text with a day count that is kept as a string, with plain
 * getters and setters and no validation.
 */
package kd.swc.hsbs.formplugin.web.basedata.schedule.bean;

import java.io.Serializable;

/**
 * 日程配置 - 校验bean
 *
 */
public class SchConfigCkBean implements Serializable {

    /**
     * The fixed serialVersionUID keeps serialized instances readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -7733037376135592361L;
    /**
     * 数据tip
     */
    private String tip;
    /**
     * 天数
     */
    private String days;

    public SchConfigCkBean() {
    }

    /**
     * @param tip
     * @param days
     */
    public SchConfigCkBean(String tip, String days) {
        this.tip = tip;
        this.days = days;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }
}
