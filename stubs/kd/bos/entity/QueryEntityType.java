// Stand-in for the platform's query entity type: a query built on another entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Registry;

public class QueryEntityType extends MainEntityType {
    private final String entityName;

    public QueryEntityType(String name, String entityName) {
        super(name);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The entities the query joins: one per base-data field of the entity it is built on. */
    public List<JoinEntity> getJoinEntitys() {
        List<JoinEntity> joins = new ArrayList<>();
        Registry.type(entityName).getAllFields().forEach((key, p) -> {
            if (p instanceof BasedataProp) {
                joins.add(new JoinEntity(key, ((BasedataProp) p).getBaseEntityId()));
            }
        });
        return joins;
    }

    /** The fields the query selects: the entity's fields, and a base-data field's number and name. */
    public List<QuerySelectField> getSelectFields() {
        List<QuerySelectField> fields = new ArrayList<>();
        Registry.type(entityName).getAllFields().forEach((key, p) -> {
            fields.add(new QuerySelectField(key));
            if (p instanceof BasedataProp) {
                fields.add(new QuerySelectField(key + ".number"));
                fields.add(new QuerySelectField(key + ".name"));
            }
        });
        return fields;
    }
}
