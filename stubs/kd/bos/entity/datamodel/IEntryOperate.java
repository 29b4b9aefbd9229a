// Stand-in for the platform's entry operations on a data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IEntryOperate {
    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int insertEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rows);
}
