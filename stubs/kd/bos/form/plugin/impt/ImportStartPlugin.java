// Stand-in for the platform's import start form plug-in: shows the options that the bill's import plug-ins lock or offer.
package kd.bos.form.plugin.impt;

import java.util.EventObject;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Importer;
import kd.bos.host.Out;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;

public class ImportStartPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        String billFormId = getView().getFormShowParameter().getCustomParam("BillFormId");
        for (Object plugin : Importer.plugins(billFormId)) {
            if (plugin instanceof BatchImportPlugin) {
                List<String> locked = ((BatchImportPlugin) plugin).getDefaultLockUIs();
                if (locked != null && !locked.isEmpty()) {
                    getView().setEnable(Boolean.FALSE, locked.toArray(new String[0]));
                }
                List<ComboItem> keys = ((BatchImportPlugin) plugin).getOverrideFieldsConfig();
                if (keys != null) {
                    StringJoiner j = new StringJoiner(",");
                    keys.forEach(k -> j.add(k.getValue() + "(" + k.getCaption() + ")"));
                    // The key-field options are only printed in this stub, whereas the platform's
                    // start page offers them to the user as choices on the form.
                    Out.print("combo keyfields=" + j);
                }
            }
            if (plugin instanceof HRImportPlugin) {
                AfterLoadStartPageEventArgs args = new AfterLoadStartPageEventArgs();
                ((HRImportPlugin) plugin).afterLoadStartPage(args);
                if (!args.isEnableSelectModelView()) {
                    getView().setEnable(Boolean.FALSE, "selectmodelview");
                }
            }
        }
    }
}
