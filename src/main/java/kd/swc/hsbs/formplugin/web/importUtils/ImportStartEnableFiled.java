/*
 * Hides two radio fields and the key-field option on the import start form each time it binds
 * data.
 */
package kd.swc.hsbs.formplugin.web.importUtils;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 隐藏导入界面的部分选项字段
 */
public class ImportStartEnableFiled extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject eventObject) {
        this.getView().setVisible(Boolean.FALSE, "radiofield1", "radiofield2", "keyfields");
    }
}
