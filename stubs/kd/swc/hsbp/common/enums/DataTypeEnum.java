// Replacement for the sibling module's data-type enum (kd.swc.hsbp): the data types with the ids of their records.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    NUMBERIC(1010L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
