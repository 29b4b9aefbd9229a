/*
 * Keeps a preset flag in an entry in step with the trigger-operation basedata chosen on each row:
 * the flag mirrors that basedata's issyspreset value. initEntryIsSysPreset sets the flag for every
 * row at once, and setEntryIsSysPreset updates the one row whose basedata changed. The shared
 * instance holds no state. getDefaultCloudIds looks up the ids of the business clouds whose
 * numbers are in DEFAULT_CLOUD_NUMBERS.
 */
package kd.swc.hsbs.business.cloudcolla;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 云协作公共方法：默认协作云，触发操作分录的预置标识
 */
public class HSBSCloudCollaHelper {

    private static final HSBSCloudCollaHelper INSTANCE = new HSBSCloudCollaHelper();

    /** 默认协作云的编码 */
    private static final List<String> DEFAULT_CLOUD_NUMBERS = Arrays.asList("SWC", "SIT");

    private static final String IS_SYS_PRESET = "issyspreset";

    private HSBSCloudCollaHelper() {
    }

    public static HSBSCloudCollaHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 默认协作云的id
     */
    public static List<String> getDefaultCloudIds() {
        // Ids come back as strings. A listed number with no matching cloud is simply absent, so
        // the list can be shorter than DEFAULT_CLOUD_NUMBERS, or empty.
        DynamicObjectCollection clouds = QueryServiceHelper.query("bos_devportal_bizcloud", "id",
                new QFilter[] {new QFilter("number", "in", DEFAULT_CLOUD_NUMBERS)});
        List<String> cloudIds = new ArrayList<>(clouds.size());
        for (DynamicObject cloud : clouds) {
            cloudIds.add(cloud.getString("id"));
        }
        return cloudIds;
    }

    /**
     * 按分录每行所选的触发操作设置其是否预置标识
     */
    public void initEntryIsSysPreset(IFormView view, String basedataKey, String flagKey) {
        // The entry is found by which entry's row type declares basedataKey, and flagKey must
        // belong to that same entry. If no entry has the field, nothing is changed and no view is
        // refreshed.
        String entryKey = getEntryKey(view.getModel(), basedataKey);
        if (entryKey == null) {
            return;
        }
        for (DynamicObject row : view.getModel().getEntryEntity(entryKey)) {
            DynamicObject basedata = row.getDynamicObject(basedataKey);
            // A row with no basedata selected gets false.
            row.set(flagKey, basedata != null && basedata.getBoolean(IS_SYS_PRESET));
        }
        view.updateView(entryKey);
    }

    /**
     * 触发操作变化后设置所在行的是否预置标识
     */
    public void setEntryIsSysPreset(ChangeData changeData, IFormView view, String flagKey) {
        Object newValue = changeData.getNewValue();
        // A cleared value (null) gives false, so clearing the operation also clears the flag.
        boolean isSysPreset = newValue instanceof DynamicObject && ((DynamicObject) newValue).getBoolean(IS_SYS_PRESET);
        view.getModel().setValue(flagKey, isSysPreset, changeData.getRowIndex());
    }

    /**
     * Returns the first entry, in property order, whose row type declares fieldKey. Fields of the
     * main entity itself never match, and then the result is null.
     */
    private static String getEntryKey(IDataModel model, String fieldKey) {
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(fieldKey) != null) {
                return property.getName();
            }
        }
        return null;
    }
}
