/*
 * Restricts the custom-function list so that records whose number is in a fixed two-entry
 * exclusion list are never shown.
 */
package kd.swc.hsbs.formplugin.web.formula.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * description:自定义函数列表
 *
 */
public class FuncDefineList extends SWCDataBaseList {

    /**
     * 过滤系统预设类型自定函数
     *
     * @param event 绑定事件
     */
    public void setFilter(SetFilterEvent event) {
        List<String> ignoreNumberList = new ArrayList<>(2);
        ignoreNumberList.add("3090_S");
        ignoreNumberList.add("3100_S");

        // The "not in" condition is appended to the filters already on the event rather than
        // replacing them.
        event.getQFilters().add(new QFilter("number", "not in", ignoreNumberList));
    }

}
