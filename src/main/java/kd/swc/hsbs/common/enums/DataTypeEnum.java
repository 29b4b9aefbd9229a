package kd.swc.hsbs.common.enums;

/**
 * Data types of business items and their properties, by the id of their datatype record.
 */
public enum DataTypeEnum {
    NUMBERIC(1010L),
    AMOUNT(1020L),
    TEXT(1030L),
    DATE(1050L);

    private final long code;

    DataTypeEnum(long code) {
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
