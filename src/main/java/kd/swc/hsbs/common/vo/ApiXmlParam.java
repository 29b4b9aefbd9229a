/*
 * Carries the seven attributes of one param element in an API description's output, each copied as
 * text by XmlUtils.parse with no check or conversion.
 */
package kd.swc.hsbs.common.vo;

/**
 * One output parameter of an API description.
 */
public class ApiXmlParam {
    private String key;
    private String name;
    /**
     * Holds a Java class name as plain text, such as java.lang.String; nothing in this class loads
     * or validates it.
     */
    private String type;
    private String entityNumber;
    private String entityName;
    /**
     * queryField and queryFieldRelEntity are stored exactly as read, like the entity fields above.
     * An attribute missing from the XML arrives here as an empty string rather than null.
     */
    private String queryField;
    private String queryFieldRelEntity;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getQueryField() {
        return queryField;
    }

    public void setQueryField(String queryField) {
        this.queryField = queryField;
    }

    public String getQueryFieldRelEntity() {
        return queryFieldRelEntity;
    }

    public void setQueryFieldRelEntity(String queryFieldRelEntity) {
        this.queryFieldRelEntity = queryFieldRelEntity;
    }
}
