/*
 * Group edit form that clears the dirty flag after binding, so opening a group without edits is
 * not treated as a change.
 */
package kd.swc.hsbs.formplugin.web.basedata.fetchconfig;

import java.util.EventObject;

import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 取数项目分组编辑界面
 *
 */
public class FetchItemGroupEdit extends SWCDataBaseEdit {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.getModel().setDataChanged(false);
    }

}
