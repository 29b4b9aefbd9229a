/*
 * Import hook that limits the fields an import may override to number alone.
 */
package kd.swc.hsbs.formplugin.web.basedata.bizitem;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizItemImportPlugin extends BatchImportPlugin {

    /**
     * 覆盖默认的导入内容
     */
    public List<ComboItem> getOverrideFieldsConfig() {

        // 获取当前页面的entityName
        String billFormId = this.getBillFormId();

        // 初始化编码控件
        String displayName = "";
        // Only the hsbs_bizitem form gets a localized label. For any other form id the number
        // option is still returned, with an empty label.
        if (SWCStringUtils.equals("hsbs_bizitem", billFormId)) {
            displayName = ResManager.loadKDString("编码", "BizItemImportPlugin_0",
                "swc-hsbs-formplugin", new Object[0]);
        }
        return Collections.singletonList(new ComboItem(new LocaleString(displayName), "number"));
    }

}
