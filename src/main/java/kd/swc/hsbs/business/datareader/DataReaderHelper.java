/*
 * Turns entity metadata into three lookup maps keyed by field path: the field's type category, its
 * display name, and, for basedata fields, the basedata entity. getPropertyClassMap walks the main
 * entity and each entry and classifies every property through getFieldType. For each basedata
 * field it also adds that basedata's own properties, one level deep, through
 * putBasedataProperties. Properties whose type has no category are left out of all three maps.
 */
package kd.swc.hsbs.business.datareader;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;

/**
 * 取数来源字段读取：按实体元数据组装字段类型、名称和基础资料来源。
 */
public class DataReaderHelper {

    private static final String TYPE_ID = "Id";
    private static final String TYPE_ENUM = "Enum";
    private static final String TYPE_NUM = "BigDecimal";
    private static final String TYPE_DATE = "Date";
    private static final String TYPE_TEXT = "String";

    private DataReaderHelper() {
    }

    /**
     * 字段路径（相对主实体，分录字段带分录前缀，基础资料属性带基础资料前缀）对应的类型、名称和基础资料实体。
     *
     * @param allEntities 主实体及其分录
     * @return codeMap 字段类型，nameMap 字段名称，sourceMap 基础资料实体
     */
    public static Map<String, Map<String, String>> getPropertyClassMap(Map<String, EntityType> allEntities) {
        Map<String, String> codeMap = new HashMap<>(16);
        Map<String, String> nameMap = new HashMap<>(16);
        Map<String, String> sourceMap = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entity : allEntities.entrySet()) {
            // Main-entity fields use their bare name, and entry fields get the entry key as
            // prefix: field amount in entry entryentity becomes entryentity.amount. EntryProp
            // properties are skipped below because each entry is walked as its own entity.
            String prefix = entity.getValue() instanceof MainEntityType ? "" : entity.getKey() + '.';
            for (IDataEntityProperty property : entity.getValue().getProperties()) {
                if (property instanceof EntryProp) {
                    continue;
                }
                String path = prefix + property.getName();
                String name = displayName(property);
                String type = getFieldType(property);
                // Unclassified types are dropped before anything is recorded. Basedata fields
                // always classify as Id, so they are never dropped here.
                if (type == null) {
                    continue;
                }
                codeMap.put(path, type);
                nameMap.put(path, name);
                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    sourceMap.put(path, basedataProp.getBaseEntityId());
                    // The basedata entity is recorded under both the field path and path.id, so a
                    // lookup in either form finds it.
                    sourceMap.put(path + ".id", basedataProp.getBaseEntityId());
                    putBasedataProperties(basedataProp, path, name, codeMap, nameMap);
                }
            }
        }
        Map<String, Map<String, String>> propertyMap = new HashMap<>(3);
        propertyMap.put("codeMap", codeMap);
        propertyMap.put("nameMap", nameMap);
        propertyMap.put("sourceMap", sourceMap);
        return propertyMap;
    }

    /** 基础资料自身的属性：路径为“基础资料.属性”，名称为“基础资料名称.属性名称”。 */
    private static void putBasedataProperties(BasedataProp basedataProp, String path, String name, Map<String, String> codeMap,
            Map<String, String> nameMap) {
        MainEntityType baseType = basedataProp.getComplexType();
        for (IDataEntityProperty baseProperty : baseType.getProperties()) {
            // Only one level is expanded: nested basedata and entries of the basedata are skipped,
            // so paths never go deeper than field.property.
            if (baseProperty instanceof EntryProp || baseProperty instanceof BasedataProp) {
                continue;
            }
            String type = getFieldType(baseProperty);
            if (type != null) {
                codeMap.put(path + '.' + baseProperty.getName(), type);
                nameMap.put(path + '.' + baseProperty.getName(), name + '.' + displayName(baseProperty));
            }
        }
    }

    private static String getFieldType(IDataEntityProperty property) {
        // Order matters. The name checks run before the Java-type checks, so an id or boid
        // property is Id even when its type is Long. Otherwise Integer and Long count as
        // BigDecimal, and any unlisted type returns null.
        if (property instanceof BasedataProp || "id".equals(property.getName()) || "boid".equals(property.getName())) {
            return TYPE_ID;
        }
        if (property instanceof ComboProp || property instanceof BooleanProp) {
            return TYPE_ENUM;
        }
        Class<?> propertyType = property.getPropertyType();
        if (Date.class.equals(propertyType)) {
            return TYPE_DATE;
        }
        if (BigDecimal.class.equals(propertyType) || Integer.class.equals(propertyType) || Long.class.equals(propertyType)) {
            return TYPE_NUM;
        }
        if (String.class.equals(propertyType)) {
            return TYPE_TEXT;
        }
        return null;
    }

    private static String displayName(IDataEntityProperty property) {
        // Falls back to the alias when no display name is set.
        return property.getDisplayName() == null ? property.getAlias() : property.getDisplayName().toString();
    }
}
