// Stand-in for the platform's data object: values by property name, dotted paths through references, entry rows.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();

    /** A data object of no declared type: its values are whatever is set. */
    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), Values.defaultValue((DynamicProperty) p, this));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        // This stub always reads the key from a property named id, while the platform reads the
        // type's primary-key property, whatever its name.
        return values.get("id");
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null || values.containsKey(name)) {
            return read(p != null ? p.getName() : name, p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head != null && !(head instanceof DynamicObject) && "id".equals(name.substring(dot + 1))) {
                // an untyped record's reference is its id
                return head;
            }
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (type.isDeclared()) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    private Object read(String name, IDataEntityProperty p) {
        Object v = values.get(name);
        if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
            String entity = p instanceof ItemClassProp ? getString(((ItemClassProp) p).getTypePropName())
                    : ((BasedataProp) p).getBaseEntityId();
            v = Store.reference(entity, v);
            values.put(name, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && type.isDeclared() && !values.containsKey(name)) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        values.put(p == null ? name : p.getName(), p == null ? value : Values.convert((DynamicProperty) p, value, this));
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    /** The value as text; a text or combo field without a value reads as "", as the platform's text properties do. */
    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            IDataEntityProperty p = type.getProperty(name);
            boolean text = p instanceof DynamicProperty && ("text".equals(((DynamicProperty) p).getKind())
                    || "combo".equals(((DynamicProperty) p).getKind()));
            return text ? "" : null;
        }
        return Values.text(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(Values.text(v));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Stand-in only: the raw values, references unresolved where they were never read. */
    public Map<String, Object> rawValues() {
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + Values.formatRecord(this);
    }

    /** Stand-in only: the object's state; only its dirty flag is kept. */
    public DataEntityState getDataEntityState() {
        return state;
    }
}
