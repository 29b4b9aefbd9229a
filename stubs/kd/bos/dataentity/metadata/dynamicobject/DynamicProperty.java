// Stand-in for the platform's dynamic property: a name, its entity and the kind of value it holds.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private IDataEntityType parent;
    /** Stand-in only: text, combo, decimal, integer, long, boolean, date, basedata, mulbasedata or entry. */
    private String kind = "text";
    private Object defaultValue;
    private LocaleString displayName;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /** The field's caption: the registry's name for it, else the field key. */
    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value a new record starts with (the registry's "defaults"); null for the kind's own default. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getAlias() {
        return name;
    }

    /** The Java type of the property's values, from its kind. */
    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "decimal":
                return BigDecimal.class;
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "basedata":
                return DynamicObject.class;
            case "text":
            case "combo":
                return String.class;
            default:
                return Object.class;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
