// Stand-in platform: the form registry (src/main/resources/forms.json): entities with their fields, forms with their plug-ins.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ItemClassProp;

public final class Registry {
    private static final JSONObject ROOT = read("/forms.json");
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Registry() {
    }

    /** A JSON resource of the main code (the registry, the preset records). */
    static JSONObject read(String resource) {
        try (InputStream in = Registry.class.getResourceAsStream(resource)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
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

    /** Forgets the types built in an earlier run, whose captions a run may have changed. */
    static synchronized void reset() {
        TYPES.clear();
    }

    /** The entity's type; an entity that the registry does not describe gets a type with its id alone. */
    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, name -> {
            MainEntityType type = new BasedataEntityType(name);
            JSONObject def = ROOT.getJSONObject("entities").getJSONObject(name);
            fill(type, def == null ? new JSONObject() : def);
            type.setDeclared(def != null);
            describe(type);
            return type;
        });
    }

    /** The entity's metadata beyond its fields ("metadata" in the registry): its main-org field, its caption ("name"),
     *  field captions ("names"), defaults of new records ("defaults"), combo items ("combos": field -> {value: name})
     *  and must-input fields ("mustInput"). */
    private static void describe(MainEntityType type) {
        JSONObject meta = ROOT.getJSONObject("metadata") == null ? null : ROOT.getJSONObject("metadata").getJSONObject(type.getName());
        if (meta == null) {
            return;
        }
        type.setMainOrg(meta.getString("mainOrg"));
        if (meta.getString("name") != null) {
            type.setDisplayName(new LocaleString(meta.getString("name")));
        }
        JSONObject defaults = meta.getJSONObject("defaults");
        if (defaults != null) {
            type.getAllFields().forEach((key, p) -> {
                if (defaults.containsKey(key)) {
                    ((DynamicProperty) p).setDefaultValue(defaults.get(key));
                }
            });
        }
        JSONObject combos = meta.getJSONObject("combos");
        if (combos != null) {
            type.getAllFields().forEach((key, p) -> {
                if (p instanceof ComboProp && combos.getJSONObject(key) != null) {
                    combos.getJSONObject(key).forEach((value, name) ->
                            ((ComboProp) p).getComboItems().add(new ValueMapItem(null, value, new LocaleString(name.toString()))));
                }
            });
        }
        JSONObject names = meta.getJSONObject("names");
        if (names != null) {
            type.getAllFields().forEach((key, p) -> {
                if (names.containsKey(key)) {
                    ((DynamicProperty) p).setDisplayName(new LocaleString(names.getString(key)));
                }
            });
        }
        JSONArray mustInput = meta.getJSONArray("mustInput");
        if (mustInput != null) {
            type.getAllFields().forEach((key, p) -> {
                if (mustInput.contains(key) && p instanceof FieldProp) {
                    ((FieldProp) p).setMustInput(true);
                }
            });
        }
    }

    /** The fields of an entity or entry; its id is a long unless the registry gives it another kind. */
    private static void fill(DynamicObjectType type, JSONObject fields) {
        if (!fields.containsKey("id")) {
            type.registerProperty(property("id", "long"));
        }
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
        if (kind.startsWith("itemclass:")) {
            ItemClassProp ref = new ItemClassProp();
            ref.setTypePropName(kind.substring("itemclass:".length()));
            p = ref;
            kind = "basedata";
        } else if (kind.startsWith("mulbasedata:")) {
            MulBasedataProp mul = new MulBasedataProp();
            DynamicObjectType rowType = new DynamicObjectType(name);
            rowType.registerProperty(property("fbasedataid", "basedata:" + kind.substring("mulbasedata:".length())));
            rowType.registerProperty(property("fbasedataid_id", "long"));
            rowType.setDeclared(true);
            mul.setItemType(rowType);
            p = mul;
            kind = "mulbasedata";
        } else if (kind.startsWith("basedata:")) {
            BasedataProp ref = new BasedataProp();
            ref.setBaseEntityId(kind.substring("basedata:".length()));
            p = ref;
            kind = "basedata";
        } else if ("combo".equals(kind)) {
            p = new ComboProp();
        } else if ("boolean".equals(kind)) {
            p = new BooleanProp();
        } else {
            p = new FieldProp();
        }
        p.setName(name);
        p.setKind(kind);
        return p;
    }
}
