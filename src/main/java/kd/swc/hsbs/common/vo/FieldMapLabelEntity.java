package kd.swc.hsbs.common.vo;

/**
 * One field tile of the field-mapping form: an entity field ("source") or an API output field ("target"). It travels as
 * JSON through the page cache; a mapped tile carries its partner's JSON in relationEntityJson.
 */
public class FieldMapLabelEntity {
    private String entityName;
    private String entityNumber;
    private String fieldName;
    private String fieldNumber;
    private String fieldType;
    private String fieldTypeName;
    private String position;
    private String relationEntityJson;
    private boolean isExtend;
    private boolean isMapped;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldTypeName() {
        return fieldTypeName;
    }

    public void setFieldTypeName(String fieldTypeName) {
        this.fieldTypeName = fieldTypeName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getRelationEntityJson() {
        return relationEntityJson;
    }

    public void setRelationEntityJson(String relationEntityJson) {
        this.relationEntityJson = relationEntityJson;
    }

    public boolean getIsExtend() {
        return isExtend;
    }

    public void setIsExtend(boolean isExtend) {
        this.isExtend = isExtend;
    }

    public boolean getIsMapped() {
        return isMapped;
    }

    public void setIsMapped(boolean isMapped) {
        this.isMapped = isMapped;
    }

    /** Whether the tile is an API output field. */
    public boolean wasTarget() {
        return "target".equals(position);
    }

    /** Drops the mapping: the tile becomes an unmapped tile again. */
    public void clearMap() {
        this.isMapped = false;
        this.relationEntityJson = null;
    }
}
