// Stand-in platform: the server's save operation of the salary-parameter forms. It writes the form's values to the
// parameter node named by the operation's option "id", under the stored keys that the form registry's "param" names
// (a key -> a field, -> {"field", "as": "integer"} for a field kept as a number, or -> {"entry", "fields": {key -> field}}
// for entry rows); an empty "param" keeps each field's name.
package kd.bos.host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;

public final class ParamSave {
    private ParamSave() {
    }

    /** The form's parameter mapping, or null when the form is no parameter form. */
    public static JSONObject mapping(String formId) {
        return Registry.form(formId).getJSONObject("param");
    }

    public static void save(JSONObject mapping, String cfgId, DynamicObject data) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (mapping.isEmpty()) {
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if (!"id".equals(p.getName())) {
                    values.put(p.getName(), stored(data.get(p.getName())));
                }
            }
        }
        mapping.forEach((key, spec) -> {
            if (spec instanceof JSONObject && ((JSONObject) spec).containsKey("field")) {
                Object value = stored(data.get(((JSONObject) spec).getString("field")));
                values.put(key, value == null || "".equals(value) ? null : Integer.valueOf(Values.text(value)));
            } else if (spec instanceof JSONObject) {
                JSONObject entry = (JSONObject) spec;
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : data.getDynamicObjectCollection(entry.getString("entry"))) {
                    Map<String, Object> stored = new LinkedHashMap<>();
                    entry.getJSONObject("fields").forEach((k, field) -> stored.put(k, stored(row.get(field.toString()))));
                    rows.add(stored);
                }
                values.put(key, rows);
            } else {
                values.put(key, stored(data.get(spec.toString())));
            }
        });
        SWCSalaryParameterServiceHelper.saveSalaryParam(Long.parseLong(cfgId), values);
    }

    /** A value as the parameter store keeps it: references as their id, dates as text. */
    private static Object stored(Object v) {
        if (v instanceof DynamicObject) {
            return Values.key(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(row.containsProperty("fbasedataid_id") ? row.get("fbasedataid_id") : Values.toRaw(row));
            }
            return rows;
        }
        return v;
    }
}
