// Stand-in platform: the in-memory store of records per entity, kept for one run of the launcher.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Map<String, Map<Object, Map<String, Object>>> tables = new LinkedHashMap<>();
    private static Set<String> changed = new LinkedHashSet<>();
    private static long nextId = 1000;

    private Store() {
    }

    static void reset() {
        tables = new LinkedHashMap<>();
        changed = new LinkedHashSet<>();
        nextId = 1000;
    }

    /** Puts the application's preset records (src/main/resources/preset.json) into the store; new records still take
     *  ids from 1000. */
    @SuppressWarnings("unchecked")
    static void preset() {
        Registry.read("/preset.json").forEach((entity, records) ->
                ((JSONArray) records).forEach(r -> insert(entity, (Map<String, Object>) r)));
        nextId = 1000;
    }

    private static Map<Object, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static long newId() {
        return nextId++;
    }

    /** Puts a record given as plain values (a script's record) into the store; returns its id. */
    static Object insert(String entity, Map<String, Object> raw) {
        DynamicObject obj = Values.fromRaw(Registry.type(entity), raw);
        Object pk = Values.key(obj.getPkValue());
        if (pk instanceof Long && (Long) pk >= nextId) {
            nextId = (Long) pk + 1;
        }
        assignIds(obj);
        table(entity).put(Values.key(obj.getPkValue()), Values.toRaw(obj));
        return obj.getPkValue();
    }

    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        // rows without an id of their own (a multi-select base-data field's rows) keep none
        if ((pk == null || (pk instanceof Long && (Long) pk == 0L)) && obj.getDataEntityType().getProperty("id") != null) {
            obj.set("id", newId());
        }
        obj.rawValues().values().forEach(v -> {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::assignIds);
            }
        });
    }

    public static DynamicObject load(String entity, Object pk) {
        Map<String, Object> raw = pk == null ? null : table(entity).get(Values.key(pk));
        return raw == null ? null : Values.fromRaw(Registry.type(entity), raw);
    }

    /** The record that a base-data field refers to, or null when it is not in the store. */
    public static DynamicObject reference(String entity, Object pk) {
        // a form that the registry maps to another entity (for example a filtered variant) refers to that entity's records
        return load(Registry.entityOf(entity), pk);
    }

    public static boolean exists(String entity, Object pk) {
        return pk != null && table(entity).containsKey(Values.key(pk));
    }

    /** The entities that have records in the store. */
    public static Set<String> entities() {
        return new LinkedHashSet<>(tables.keySet());
    }

    /** The records of an entity that pass every filter, in the order they were stored. */
    public static List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            DynamicObject obj = Values.fromRaw(Registry.type(entity), raw);
            boolean pass = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null && !f.test(obj)) {
                    pass = false;
                    break;
                }
            }
            if (pass) {
                result.add(obj);
            }
        }
        return result;
    }

    /** Sorts records by an order such as "number asc, seq desc"; fields may be dotted paths. */
    public static <T extends DynamicObject> List<T> sort(List<T> records, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return records;
        }
        java.util.Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            java.util.Comparator<DynamicObject> one = (a, b) -> compareValues(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        records.sort(order);
        return records;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Values.toDecimal(a).compareTo(Values.toDecimal(b));
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b)
                : Values.text(a).compareTo(Values.text(b));
    }

    /**
     * Flat rows of the records that pass the filters, as the platform's plain queries return them: one row per record,
     * or per entry row where a field goes through an entry; each row keeps the selected fields under the names as
     * written ("country.number"); a reference selected by itself gives its id.
     */
    public static DynamicObjectCollection queryFlat(String entity, String fields, QFilter[] filters, String orderBy) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType rowType =
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        List<String> names = new ArrayList<>();
        for (String f : (fields == null || fields.isBlank() ? "id" : fields).split(",")) {
            String name = f.trim();
            names.add(name.contains(" ") ? name.substring(name.lastIndexOf(' ') + 1) : name);
        }
        for (DynamicObject record : query(entity, filters)) {
            String entry = null;
            for (String name : names) {
                String head = name.split("\\.")[0];
                if (record.getDataEntityType().getProperty(head) instanceof kd.bos.entity.property.EntryProp) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(record.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < names.size(); i++) {
                    String name = names.get(i);
                    String path = fields == null || fields.isBlank() ? "id" : fields.split(",")[i].trim().split("\\s+")[0];
                    Object v = entryRow != null && path.startsWith(entry + ".")
                            ? entryRow.get(path.substring(entry.length() + 1)) : record.get(path);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    }
                    row.set(name, v);
                }
                result.add(row);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** Writes a record with its entries, giving new ones fresh ids; prints the effect. */
    public static Object save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        assignIds(obj);
        Object pk = Values.key(obj.getPkValue());
        table(entity).put(pk, Values.toRaw(obj));
        changed.add(entity + " " + pk);
        Out.print("saved " + entity + " " + pk + " " + Values.formatRecord(obj));
        return pk;
    }

    public static boolean delete(String entity, Object pk) {
        boolean removed = table(entity).remove(Values.key(pk)) != null;
        if (removed) {
            changed.add(entity + " " + Values.key(pk));
            Out.print("deleted " + entity + " " + Values.key(pk));
        }
        return removed;
    }

    /**
     * Deletes a record unless records of other entities refer to it through a base-data field, as the platform's delete
     * checks; entities named in the operation's "ignorerefentityids" (comma-separated) are not counted.
     */
    public static boolean deleteUnreferenced(String entity, Object pk, String ignoredEntities) {
        Set<String> ignored = new LinkedHashSet<>();
        if (ignoredEntities != null) {
            for (String e : ignoredEntities.split(",")) {
                ignored.add(e.trim());
            }
        }
        Set<String> referring = new LinkedHashSet<>();
        for (String other : new ArrayList<>(tables.keySet())) {
            if (!other.equals(entity) && !ignored.contains(other)
                    && query(other).stream().anyMatch(r -> refersTo(r, entity, Values.key(pk)))) {
                referring.add(other);
            }
        }
        if (!referring.isEmpty()) {
            Out.print("delete refused " + entity + " " + Values.key(pk) + ": referenced by " + String.join(",", referring));
            return false;
        }
        return delete(entity, pk);
    }

    private static boolean refersTo(DynamicObject record, String entity, Object pk) {
        for (IDataEntityProperty p : record.getDataEntityType().getProperties()) {
            Object raw = record.rawValues().get(p.getName());
            if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())
                    && raw != null && pk.equals(Values.key(raw))) {
                return true;
            }
            if (raw instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) raw) {
                    if (refersTo(row, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The records that the run saved or deleted, each as it stands at the end. */
    static List<String> changedRecords() {
        List<String> lines = new ArrayList<>();
        for (String key : changed) {
            String[] parts = key.split(" ", 2);
            DynamicObject obj = load(parts[0], parts[1]);
            lines.add("record " + key + " " + (obj == null ? "deleted" : Values.formatRecord(obj)));
        }
        return lines;
    }
}
