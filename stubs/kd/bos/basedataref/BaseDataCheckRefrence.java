// Stand-in for the platform's base-data reference checker. The platform's reference registrations are records of
// bos_basedataref in the store: {basedata: referenced entity, refentity: referencing entity, refcol: its field}.
package kd.bos.basedataref;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public class BaseDataCheckRefrence {
    /** Whether draft records count as references; the store keeps no drafts, so it changes nothing here. */
    public void setDraftValidReference(boolean draftValidReference) {
    }

    /** The ids that some record refers to, each with the first reference found. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (DynamicObject ref : Store.query("bos_basedataref", new QFilter("basedata", "=", type.getName()))) {
            String refEntity = ref.getString("refentity");
            String refCol = ref.getString("refcol");
            QFilter filter = new QFilter(refCol, "in", Arrays.asList(ids));
            for (DynamicObject referencing : Store.query(refEntity, filter)) {
                Object id = Values.key(referencing.get(refCol));
                result.putIfAbsent(id, new BaseDataCheckRefrenceResult(new RefenceKey(refEntity, refCol, refEntity)));
            }
        }
        return result;
    }
}
