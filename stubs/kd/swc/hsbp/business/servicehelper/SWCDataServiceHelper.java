// Replacement for the sibling module's data helper (kd.swc.hsbp): queries, loads and saves on one entity in the store.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class SWCDataServiceHelper {
    private String entityName;

    /** The helper of an entity; a form that the registry maps to another entity works on that entity. */
    public SWCDataServiceHelper(String entityName) {
        this.entityName = Registry.entityOf(entityName);
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return Store.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return Store.sort(Store.query(entityName, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] query(Object[] pks) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(entityName, pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return Store.load(entityName, pk);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        List<DynamicObject> found = Store.query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    /** Flat rows; an entity that the platform does not know (see knownEntity) fails, as its query would. */
    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        if (!knownEntity()) {
            throw new KDBizException("entity " + entityName + " does not exist");
        }
        return Store.queryFlat(entityName, fields, filters, orderBy);
    }

    /** Known: the registry declares it, an entity-object record (bos_entityobject) names it, or the store holds records of it. */
    private boolean knownEntity() {
        return MetadataServiceHelper.getDataEntityType(entityName) != null || !Store.query(entityName).isEmpty();
    }

    public int count(QFilter[] filters) {
        return Store.query(entityName, filters).size();
    }

    public boolean isExists(Object pk) {
        return Store.exists(entityName, pk);
    }

    public boolean isExists(QFilter[] filters) {
        return !Store.query(entityName, filters).isEmpty();
    }

    public Object saveOne(DynamicObject obj) {
        return Store.save(obj);
    }

    public Object[] save(DynamicObject[] objs) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : objs) {
            pks.add(Store.save(obj));
        }
        return pks.toArray();
    }

    /** Deletes the records that pass the filters. */
    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject obj : Store.query(entityName, filters)) {
            Store.delete(entityName, obj.getPkValue());
        }
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Registry.type(entityName));
    }

    /** A record of the entity with the primary key set (its type is what callers use). */
    public DynamicObject generateDynamicObject(Object pk, String fields) {
        DynamicObject obj = generateEmptyDynamicObject();
        obj.set("id", pk);
        return obj;
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(Registry.type(entityName).getAllEntities().get(entryName));
    }
}
