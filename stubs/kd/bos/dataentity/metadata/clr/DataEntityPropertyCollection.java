// Stand-in for the platform's property collection: properties in declared order, found by name (case ignored).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** True when the collection has the property; it goes into the holder. */
    public boolean tryGetValue(String name, kd.bos.dataentity.RefObject<IDataEntityProperty> value) {
        IDataEntityProperty p = get(name);
        value.setValue(p);
        return p != null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
