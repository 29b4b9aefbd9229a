// Stand-in for the platform's form data model.
package kd.bos.entity.datamodel;

import kd.bos.entity.property.EntryProp;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * Declares a form data model's value, entry-row, service, init and change-flag calls with no
 * bodies, and repeats several of IEntryOperate's entry calls.
 */
public interface IDataModel extends IEntryOperate {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void clearNoDataRow();

    int createNewEntryRow(String entryKey, int row, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);

    int[] appendEntryRow(String entryKey, int row, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryRows(String entryKey, int[] rows);

    IDataEntityProperty getProperty(String key);

    void batchInsertEntryRow(EntryProp entryProp, int row, DynamicObjectCollection rows);

    void moveEntryRowUp(String entryKey, int row);

    void moveEntryRowDown(String entryKey, int row);

    void deleteEntryData(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void updateEntryCache(DynamicObjectCollection rows);

    <T> T getService(Class<T> serviceClass);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    String getChangeDesc();
}
