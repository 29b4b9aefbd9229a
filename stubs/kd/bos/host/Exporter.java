// Stand-in platform: the launcher's export mode. The records of `"export": { "form": ..., "pks": [ ... ] }` go through
// the HR export plug-ins that the form registry names ("export"); it prints the referenced base data, the header and the
// rows written (an entry's rows under their record, the header's values on the record's first row).
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

public final class Exporter {
    private Exporter() {
    }

    static void run(JSONObject spec) {
        String formId = spec.getString("form");
        String entity = Registry.entityOf(formId);
        MainEntityType type = Registry.type(entity);
        JSONArray pks = spec.getJSONArray("pks") == null ? new JSONArray() : spec.getJSONArray("pks");
        List<HRExportPlugin> plugins = new ArrayList<>();
        JSONArray classes = Registry.form(formId).getJSONArray("export");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            plugins.add((HRExportPlugin) TypesContainer.createInstance(classes.getString(i)));
        }
        Out.print("export " + formId + " pks=" + pks);
        List<DynamicObject> data = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(entity, pk);
            if (obj != null) {
                data.add(obj);
            }
        }
        AfterQueryDataEventArgs queried = new AfterQueryDataEventArgs(data);
        plugins.forEach(p -> p.afterQueryData(queried));

        // referenced base data, per base-data field, in the order the plug-ins leave it
        Map<String, List<String>> columns = new LinkedHashMap<>();
        Importer.collectFields(entity, type, columns);
        type.getAllEntities().forEach((owner, ownerType) -> {
            for (IDataEntityProperty p : ownerType.getProperties()) {
                if (p instanceof BasedataProp) {
                    Map<Object, DynamicObject> refs = new LinkedHashMap<>();
                    for (DynamicObject record : data) {
                        for (DynamicObject row : rowsOf(record, owner, entity)) {
                            DynamicObject ref = row.getDynamicObject(p.getName());
                            if (ref != null) {
                                refs.putIfAbsent(ref.getPkValue(), ref);
                            }
                        }
                    }
                    if (!refs.isEmpty()) {
                        String refEntity = ((BasedataProp) p).getBaseEntityId();
                        AfterQueryRefBdEventArgs args = new AfterQueryRefBdEventArgs(refEntity, refs.values().toArray(new DynamicObject[0]));
                        plugins.forEach(x -> x.afterQueryRefBd(args));
                        StringJoiner j = new StringJoiner(",");
                        for (DynamicObject d : args.getDatas()) {
                            j.add(String.valueOf(d.get("number")));
                        }
                        Out.print("refbd " + p.getName() + " " + refEntity + ": " + j);
                    }
                }
            }
        });

        List<ExportHeaderWriterFormat> headers = new ArrayList<>();
        columns.forEach((owner, fields) -> {
            Map<String, Map<String, Object>> props = new LinkedHashMap<>();
            for (String f : fields) {
                Map<String, Object> prop = new LinkedHashMap<>();
                prop.put("key", f);
                props.put(f, prop);
            }
            headers.add(new ExportHeaderWriterFormat(owner, props, new ArrayList<>(fields)));
        });
        BeforeCreateHeaderColumnEventArgs headerArgs = new BeforeCreateHeaderColumnEventArgs(headers);
        plugins.forEach(p -> p.beforeCreateHeaderColumn(headerArgs));
        List<String[]> cols = new ArrayList<>();
        for (ExportHeaderWriterFormat h : headers) {
            Out.print("header " + h.getEntity() + ": " + String.join(",", h.getFields()));
            h.getFields().forEach(f -> cols.add(new String[] {h.getEntity(), f}));
        }

        List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>();
        Map<Integer, Map<String, Object>> rowPks = new LinkedHashMap<>();
        for (DynamicObject record : data) {
            int span = 1;
            for (String owner : columns.keySet()) {
                span = Math.max(span, rowsOf(record, owner, entity).size());
            }
            for (int r = 0; r < span; r++) {
                Map<Integer, Map<String, Object>> cells = new LinkedHashMap<>();
                Map<String, Object> pkIds = new LinkedHashMap<>();
                pkIds.put(entity, Values.key(record.getPkValue()));
                for (int c = 0; c < cols.size(); c++) {
                    List<DynamicObject> owners = rowsOf(record, cols.get(c)[0], entity);
                    DynamicObject owner = r < owners.size() ? owners.get(r) : null;
                    Map<String, Object> cell = new LinkedHashMap<>();
                    cell.put("key", cols.get(c)[1]);
                    cell.put("val", owner == null ? null : cellText(owner.get(cols.get(c)[1])));
                    cells.put(c, cell);
                    if (owner != null && !cols.get(c)[0].equals(entity)) {
                        pkIds.put(cols.get(c)[0], Values.key(owner.getPkValue()));
                    }
                }
                rowPks.put(rows.size(), pkIds);
                rows.add(cells);
            }
        }
        BeforeWriteDataEventArgs writeArgs = new BeforeWriteDataEventArgs(rows, rowPks);
        plugins.forEach(p -> p.beforeWriteData(writeArgs));
        // Rows, like the headers above, only go to standard output here, whereas the platform's
        // export writes them into an Excel workbook that the user downloads.
        for (int i = 0; i < rows.size(); i++) {
            StringJoiner j = new StringJoiner(" ");
            rows.get(i).values().forEach(cell -> j.add(cell.get("key") + "=" + (cell.get("val") == null ? "" : cell.get("val"))));
            Out.print("row " + i + " " + j);
        }
        Out.print("export " + formId + " rows=" + rows.size());
    }

    /** The record itself for the header's columns, or the rows of one of its entries. */
    private static List<DynamicObject> rowsOf(DynamicObject record, String owner, String entity) {
        if (owner.equals(entity)) {
            return List.of(record);
        }
        Object rows = record.get(owner);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : List.of();
    }

    /** A cell as written: a referenced record as its number, other values as text. */
    private static String cellText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            return ref.containsProperty("number") ? ref.getString("number") : Values.text(ref.getPkValue());
        }
        return Values.text(v);
    }
}
