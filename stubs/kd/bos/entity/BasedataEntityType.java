// Stand-in for the platform's base-data entity type.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
