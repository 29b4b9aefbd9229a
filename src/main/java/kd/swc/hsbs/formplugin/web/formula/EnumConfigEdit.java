/*
 * Edits an enumeration configuration made of a code, a name and an entry grid of enum values with
 * localized names. Records flagged as system preset are switched to view status on bind, with
 * editing and saving disabled. When an enum value or the current-locale enum name changes, the
 * grid is scanned for the same text and an error is shown if it appears more than once. After a
 * save, the record's id is passed to EnumConfigCacheUtils to refresh the cached enum values.
 */
package kd.swc.hsbs.formplugin.web.formula;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.business.formula.utils.EnumConfigCacheUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public class EnumConfigEdit extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObject dynamicObject = getModel().getDataEntity();
        Boolean issyspreset = dynamicObject.getBoolean("issyspreset");
        FormShowParameter form = this.getView().getFormShowParameter();
        // Preset records are opened read-only: status goes to view, the code, name, grid and row
        // add and delete buttons are disabled, and the save button is hidden.
        if (issyspreset) {
            form.setStatus(OperationStatus.VIEW);
            this.getView().setEnable(Boolean.FALSE, new String[] {"number", "name", "entryentity", "del", "add"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_save"});
        }
        // The status and control changes must not leave the form marked as changed.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        String newValue = "";
        if (StringUtils.equals(fieldKey, "enumvalue")) {
            // Only the first change in the set is checked.
            ChangeData data = args.getChangeSet()[0];
            newValue = (String)data.getNewValue();
            isEnumConfigRepeat(newValue, "enumvalue");
        } else if (StringUtils.equals(fieldKey, "enumname")) {
            ChangeData data = args.getChangeSet()[0];
            // A name change arrives as a collection of per-language rows, and only the row whose
            // localeid matches the current request language is checked.
            DynamicObjectCollection dataObjs = (DynamicObjectCollection)data.getNewValue();
            for (DynamicObject dynamicObject : dataObjs) {
                if (isLocalStr(dynamicObject.get("localeid").toString())) {
                    newValue = dynamicObject.getString("enumname");
                    isEnumConfigRepeat(newValue, "enumname");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String opKey = operate.getOperateKey();
        DynamicObject dataEntity = getModel().getDataEntity();
        if (SWCStringUtils.equals(opKey, "save")) {
            Long id = dataEntity.getLong("id");
            // The cache is refreshed once the save has stored the values, with the saved record's id.
            EnumConfigCacheUtils.putEnumValueToCache(id);
        }
    }

    private void isEnumConfigRepeat(String newValue, String field) {
        // The model already holds the new value, so the edited row counts itself; a count above 1
        // means another row shares the value, e.g. two rows of "A" give 2.
        int count = 0;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (!ObjectUtils.isEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {
                String fieldAlias = dynamicObject.getString(field);
                // Blank values are never counted, so empty cells never raise the duplicate error.
                if (StringUtils.isNotBlank(fieldAlias) && StringUtils.equals(fieldAlias, newValue)) {
                    count++;
                }
            }
            if (count > 1) {
                this.getView().showErrorNotification(String.format(Locale.ROOT,
                    ResManager.loadKDString("值[%s]重复，请检查!", "EnumConfigEdit_0", "swc-hsbs-formplugin", new Object[0]),
                    newValue));
                return;
            }
        }
    }

    private boolean isLocalStr(String localid) {
        // The request locale's text form, such as "zh_CN", is compared with the row's localeid
        // text.
        String currentLocale = RequestContext.get().getLang().getLocale().toString();
        return (currentLocale.equals(localid)) ? true : false;

    }
}
