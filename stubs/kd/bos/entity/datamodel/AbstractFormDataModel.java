// Stand-in for the platform's data model: keeps the form's record, sets values and tells the plug-ins of each change.
package kd.bos.entity.datamodel;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Out;
import kd.bos.host.Values;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private Consumer<PropertyChangedArgs> changeListener = e -> { };
    private Consumer<AfterDeleteRowEventArgs> deleteRowListener = e -> { };

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** Stand-in only: the view that tells its plug-ins of each change. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** Stand-in only: the view that tells its plug-ins of deleted entry rows. */
    public void setDeleteRowListener(Consumer<AfterDeleteRowEventArgs> deleteRowListener) {
        this.deleteRowListener = deleteRowListener;
    }

    public void createNewData() {
        data = new DynamicObject(type);
        dataChanged = false;
    }

    /** Stand-in only: puts a loaded record in the model. */
    public void loadData(DynamicObject record) {
        data = record;
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : data.getDynamicObjectCollection(entry).get(row);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = holder(key, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        String entry = entryOf(key);
        Out.print("value " + (entry == null ? key : entry + "[" + row + "]." + key) + "=" + Values.format(now));
        if (initDepth == 0) {
            dataChanged = true;
            DynamicObjectType owner = target.getDataEntityType();
            changeListener.accept(new PropertyChangedArgs(owner.getProperty(key),
                    new ChangeData[] {new ChangeData(target, row < 0 ? 0 : row, old, now)}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** Removes the rows (those that exist), then tells the plug-ins; no rows, no event. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        if (rowIndexs.length == 0) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        dataChanged = true;
        Out.print("deleterows " + entryKey + java.util.Arrays.toString(rowIndexs));
        deleteRowListener.accept(new AfterDeleteRowEventArgs(this, entryKey, rowIndexs));
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        dataChanged = true;
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** Stand-in only: a plain description of the unsaved changes. */
    @Override
    public String getChangeDesc() {
        return dataChanged ? "changed" : "";
    }
}
