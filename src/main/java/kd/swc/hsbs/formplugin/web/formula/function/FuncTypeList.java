/*
 * Hides function groups whose number is in a one-entry exclusion list by adding a "not in"
 * condition on number to the list query.
 */
package kd.swc.hsbs.formplugin.web.formula.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * description: 函数分类列表界面
 *
 */
public class FuncTypeList extends SWCDataBaseList {
    /**
     * 过滤系统预设类型函数分组.
     *
     * @param args 参数设置事件类
     */
    public void setFilter(SetFilterEvent args) {
        List<String> ignoreNumberList = new ArrayList<>(1);
        ignoreNumberList.add("2030_S");
        args.getQFilters().add(new QFilter("number", "not in", ignoreNumberList));
    }
}
