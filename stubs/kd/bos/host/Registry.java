// Stand-in platform: the form registry (src/main/resources/forms.json): entities with their fields, forms with their plug-ins.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public final class Registry {
    private static final JSONObject ROOT = read();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Registry() {
    }

    private static JSONObject read() {
        try (InputStream in = Registry.class.getResourceAsStream("/forms.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read forms.json", e);
        }
    }

    /** A form's definition: its entity, its edit plug-ins ("plugins") and list plug-ins ("list"), its controls; empty for
     * a form the registry does not know, which opens with no plug-ins. */
    public static JSONObject form(String formId) {
        JSONObject form = ROOT.getJSONObject("forms").getJSONObject(formId);
        return form == null ? new JSONObject() : form;
    }

    public static String entityOf(String formId) {
        JSONObject form = ROOT.getJSONObject("forms").getJSONObject(formId);
        return form == null || form.getString("entity") == null ? formId : form.getString("entity");
    }

    /** The entity's type; an entity that the registry does not describe gets a type with its id alone. */
    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, name -> {
            MainEntityType type = new BasedataEntityType(name);
            JSONObject def = ROOT.getJSONObject("entities").getJSONObject(name);
            fill(type, def == null ? new JSONObject() : def);
            type.setDeclared(def != null);
            return type;
        });
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        type.registerProperty(property("id", "long"));
        if (type instanceof EntryType) {
            type.registerProperty(property("seq", "integer"));
        }
        fields.forEach((name, def) -> {
            if (def instanceof JSONObject) {
                EntryType rowType = new EntryType(name);
                fill(rowType, (JSONObject) def);
                rowType.setDeclared(true);
                EntryProp entry = new EntryProp();
                entry.setName(name);
                entry.setKind("entry");
                entry.setItemType(rowType);
                type.registerProperty(entry);
            } else {
                type.registerProperty(property(name, def.toString()));
            }
        });
    }

    /** A field property from its kind in the registry; "basedata:bd_country" refers to bd_country. */
    private static DynamicProperty property(String name, String kind) {
        DynamicProperty p;
        if (kind.startsWith("basedata:")) {
            BasedataProp ref = new BasedataProp();
            ref.setBaseEntityId(kind.substring("basedata:".length()));
            p = ref;
            kind = "basedata";
        } else {
            p = new FieldProp();
        }
        p.setName(name);
        p.setKind(kind);
        return p;
    }
}
