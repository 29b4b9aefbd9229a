// Stand-in platform: the launcher's import mode. Rows of a script go through the import plug-ins that the form registry
// names ("import"): the platform's batch import (BatchImportPlugin) or the HR import framework (HRImportPlugin with its
// validators). Rows that pass are saved; each refused row prints its messages.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.AfterValidateEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeTemplateValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public final class Importer {
    /** The import start form of the stand-in; its plug-in shows the options that the import plug-ins lock. */
    public static final String START_FORM = "bos_importstart";
    static final String SHEET = "Sheet1";

    private Importer() {
    }

    /** The import plug-ins that the form registry names for a form ("import"), new instances. */
    public static List<Object> plugins(String formId) {
        List<Object> plugins = new ArrayList<>();
        JSONArray classes = Registry.form(formId).getJSONArray("import");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            Object plugin = TypesContainer.createInstance(classes.getString(i));
            if (plugin instanceof BatchImportPlugin) {
                ((BatchImportPlugin) plugin).setBillFormId(formId);
            }
            plugins.add(plugin);
        }
        return plugins;
    }

    /** Runs `"import": { "form": ..., "rows": [ ... ] }`: the start page, then the rows through the framework. */
    static void run(JSONObject spec) {
        String formId = spec.getString("form");
        JSONArray rows = spec.getJSONArray("rows") == null ? new JSONArray() : spec.getJSONArray("rows");
        Out.print("import " + formId + " rows=" + rows.size());
        FormShowParameter start = new FormShowParameter();
        start.setFormId(START_FORM);
        start.setCustomParam("BillFormId", formId);
        Launcher.show(start, false, null);
        List<Object> plugins = plugins(formId);
        if (plugins.stream().anyMatch(p -> p instanceof HRImportPlugin)) {
            runHr(formId, rows, plugins);
        } else {
            runBatch(formId, rows, plugins);
        }
    }

    // ---- the platform's batch import: flat row data, beforeSave, then the save of the rows left

    private static void runBatch(String formId, JSONArray rows, List<Object> plugins) {
        String entity = Registry.entityOf(formId);
        DynamicObjectType type = Registry.type(entity);
        List<kd.bos.form.plugin.impt.ImportBillData> bills = new ArrayList<>();
        int index = 1;
        // Each bill comes from one JSON object of the script's rows here, whereas the platform's
        // import reads its bills from the sheets of an uploaded Excel file.
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // the template's columns: the entity's header fields and the row's own keys
            ImportEntityMapping mapping = new ImportEntityMapping();
            Set<String> keys = new LinkedHashSet<>();
            type.getProperties().forEach(p -> keys.add(p.getName()));
            keys.addAll(row.keySet());
            for (String key : keys) {
                IDataEntityProperty p = type.getProperty(key);
                if (!(p instanceof EntryProp) && !"id".equals(key)) {
                    mapping.getCols().put(key, new ImportEntityMapping.ColInfo(key, p instanceof FieldProp && ((FieldProp) p).isMustInput()));
                }
            }
            int span = entrySpan(type, row);
            bills.add(new kd.bos.form.plugin.impt.ImportBillData(row, index, index + span - 1, mapping));
            index += span;
        }
        List<kd.bos.form.plugin.impt.ImportBillData> kept = new ArrayList<>(bills);
        ImportLogger logger = new ImportLogger();
        for (Object p : plugins) {
            if (p instanceof BatchImportPlugin) {
                BatchImportPlugin.fireBeforeSave((BatchImportPlugin) p, kept, logger);
            }
        }
        Set<Integer> saved = new LinkedHashSet<>();
        for (kd.bos.form.plugin.impt.ImportBillData bill : kept) {
            String error = null;
            for (ImportEntityMapping.ColInfo col : bill.getEntityMapping().getCols().values()) {
                Object v = bill.getData().get(col.getKey());
                if (col.isMustInput() && (v == null || v.toString().trim().isEmpty())) {
                    DynamicProperty p = type.getProperty(col.getKey());
                    error = ResManager.loadKDString("请填写“%s”。", "ImportData_0", "bos-import",
                            p != null && p.getDisplayName() != null ? p.getDisplayName().toString() : col.getKey());
                    break;
                }
            }
            JSONObject data = error == null ? bill.getData() : null;
            if (data != null) {
                error = resolveFlat(type, data);
            }
            if (error != null) {
                logger.log(bill.getStartIndex(), error).fail();
                continue;
            }
            Store.save(afterImportData(formId, toObject(type, data, existingId(entity, data)), data));
            saved.add(bill.getStartIndex());
        }
        int failed = 0;
        for (kd.bos.form.plugin.impt.ImportBillData bill : bills) {
            List<ImportLogger.ImportLog> logs = logger.getLogCache().get(bill.getStartIndex());
            boolean ok = saved.contains(bill.getStartIndex());
            failed += ok ? 0 : 1;
            for (int i = 0; logs != null && i < logs.size(); i++) {
                Out.print((ok ? "log row " : "failed row ") + bill.getStartIndex() + ": " + logs.get(i).getMessage());
            }
            if (!ok && logs == null) {
                Out.print("failed row " + bill.getStartIndex() + ": not saved");
            }
        }
        Out.print("import " + formId + " saved=" + saved.size() + " failed=" + failed);
    }

    /**
     * The form's edit plug-ins hear beforeImportData, then afterImportData with the row's data in a bill model and the
     * row's cells; returns the data to save.
     */
    private static DynamicObject afterImportData(String formId, DynamicObject obj, Map<String, Object> cells) {
        BillModel model = new BillModel(Registry.type(Registry.entityOf(formId)));
        model.loadData(obj);
        ImportDataEventArgs args = new ImportDataEventArgs(model, cells);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        FormView view = new FormView(param, model);
        JSONArray classes = Registry.form(formId).getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) TypesContainer.createInstance(classes.getString(i));
            view.addPlugin(plugin);
            plugin.beforeImportData(new BeforeImportDataEventArgs(model, cells));
            plugin.afterImportData(args);
        }
        return model.getDataEntity();
    }

    /** Base-data cells of a flat row (a number or {number}) get the id of the record with that number. */
    private static String resolveFlat(DynamicObjectType type, JSONObject data) {
        for (String key : new ArrayList<>(data.keySet())) {
            IDataEntityProperty p = type.getProperty(key);
            if (p instanceof BasedataProp && data.get(key) != null && !"".equals(data.get(key))) {
                JSONObject ref = asRef(data.get(key));
                DynamicObject found = byNumber(((BasedataProp) p).getBaseEntityId(), ref.getString("number"));
                if (found == null) {
                    return notFound(key, ref.getString("number"));
                }
                ref.put("id", found.getPkValue());
                data.put(key, ref);
            }
        }
        return null;
    }

    // ---- the HR import framework: {entity: {fields, entries}} bills, validators, reference look-ups, beforeCallOperation

    private static void runHr(String formId, JSONArray rows, List<Object> plugins) {
        String entity = Registry.entityOf(formId);
        DynamicObjectType type = Registry.type(entity);
        List<HRImportPlugin> hr = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof HRImportPlugin).forEach(p -> hr.add((HRImportPlugin) p));
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs();
        hr.forEach(p -> p.beforeInitValidator(init));
        Map<String, List<String>> fields = new LinkedHashMap<>();
        collectFields(entity, type, fields);
        BeforeTemplateValidateEventArgs template = new BeforeTemplateValidateEventArgs(fields);
        hr.forEach(p -> p.beforeTemplateValidate(template));

        List<ImportBillData> bills = new ArrayList<>();
        int index = 1;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject bill = normalize(type, rows.getJSONObject(i), index);
            int span = entrySpan(type, bill);
            Object pkId = existingId(entity, bill);
            JSONObject data = new JSONObject(true);
            data.put(entity, bill);
            bills.add(new ImportBillData(data, pkId == null ? Store.newId() : pkId, SHEET, index, index + span - 1));
            index += span;
        }
        ImportLog log = new ImportLog();
        validate(init, ValidatorOrderEnum.BEFORE, bills, log);
        resolveRefs(entity, type, bills, hr, log);
        validate(init, ValidatorOrderEnum.AFTER, bills, log);
        hr.forEach(p -> p.afterValidate(new AfterValidateEventArgs(bills)));

        List<ImportBillData> passed = new ArrayList<>();
        for (ImportBillData bill : bills) {
            if (!log.hasError(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex())) {
                passed.add(bill);
            }
        }
        Object[] objects = new Object[passed.size()];
        for (int i = 0; i < passed.size(); i++) {
            ImportBillData bill = passed.get(i);
            objects[i] = toObject(type, bill.getData().getJSONObject(entity), bill.getPkId());
        }
        hr.forEach(p -> p.beforeCallOperation(new BeforeCallOperationEventArgs(passed, objects)));
        // Objects are stored directly here, whereas the HR framework hands them to an operation
        // after beforeCallOperation, and that operation's own checks can still refuse them.
        for (Object obj : objects) {
            Store.save((DynamicObject) obj);
        }
        Map<Integer, List<String>> errors = new TreeMap<>();
        log.getRowErrors().getOrDefault(SHEET, new java.util.concurrent.ConcurrentHashMap<>())
                .forEach((row, e) -> errors.put(row, e.getErrors()));
        // Row errors are only printed here, whereas the platform's import collects them into a
        // downloadable error report.
        errors.forEach((row, messages) -> messages.forEach(m -> Out.print("failed row " + row + ": " + m)));
        Out.print("import " + formId + " saved=" + passed.size() + " failed=" + (bills.size() - passed.size()));
    }

    private static void validate(BeforeInitValidatorEventArgs init, ValidatorOrderEnum stage, List<ImportBillData> bills, ImportLog log) {
        for (AbstractValidateHandler handler : init.getValidators().values()) {
            if (handler.setValidatorRole() == stage) {
                handler.validate(bills, log);
            }
        }
    }

    /** The fields of an entity and of each of its entries (not the ids and row numbers), by the entity's or entry's name. */
    static void collectFields(String name, DynamicObjectType type, Map<String, List<String>> fields) {
        List<String> own = new ArrayList<>();
        fields.put(name, own);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collectFields(p.getName(), ((EntryProp) p).getDynamicCollectionItemPropertyType(), fields);
            } else if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                own.add(p.getName());
            }
        }
    }

    /** A script row as the HR framework's bill JSON: base-data cells as {number}, each row with its "$excelIndex". */
    private static JSONObject normalize(DynamicObjectType type, JSONObject row, int index) {
        JSONObject bill = new JSONObject(true);
        int entryIndex = index;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof EntryProp && v instanceof JSONArray) {
                JSONArray entries = new JSONArray();
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (int i = 0; i < ((JSONArray) v).size(); i++) {
                    entries.add(normalize(rowType, ((JSONArray) v).getJSONObject(i), entryIndex++));
                }
                v = entries;
            } else if (p instanceof BasedataProp && v != null && !"".equals(v)) {
                v = asRef(v);
            }
            bill.put(e.getKey(), v);
        }
        bill.put("$excelIndex", index);
        return bill;
    }

    /** Looks up each base-data cell by number through beforeQueryRefBd/afterQueryRefBd; a miss is a row error. */
    private static void resolveRefs(String entity, DynamicObjectType type, List<ImportBillData> bills, List<HRImportPlugin> hr, ImportLog log) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (IDataEntityProperty f : rowType.getProperties()) {
                    if (f instanceof BasedataProp) {
                        resolveField(entity, p.getName(), (BasedataProp) f, bills, hr, log);
                    }
                }
            } else if (p instanceof BasedataProp) {
                resolveField(entity, null, (BasedataProp) p, bills, hr, log);
            }
        }
    }

    private static void resolveField(String entity, String entryKey, BasedataProp field, List<ImportBillData> bills,
            List<HRImportPlugin> hr, ImportLog log) {
        List<Object[]> cells = new ArrayList<>();
        Set<String> numbers = new LinkedHashSet<>();
        for (ImportBillData bill : bills) {
            JSONObject head = bill.getData().getJSONObject(entity);
            List<JSONObject> owners = new ArrayList<>();
            if (entryKey == null) {
                owners.add(head);
            } else if (head.getJSONArray(entryKey) != null) {
                head.getJSONArray(entryKey).forEach(r -> owners.add((JSONObject) r));
            }
            for (JSONObject owner : owners) {
                JSONObject ref = owner.get(field.getName()) instanceof JSONObject ? owner.getJSONObject(field.getName()) : null;
                if (ref != null && ref.getString("number") != null && ref.get("id") == null) {
                    cells.add(new Object[] {bill, owner, ref});
                    numbers.add(ref.getString("number"));
                }
            }
        }
        if (cells.isEmpty()) {
            return;
        }
        BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(entity, field.getName(),
                new QFilter[] {new QFilter("number", "in", new ArrayList<>(numbers))});
        hr.forEach(p -> p.beforeQueryRefBd(before));
        AfterQueryRefBdEventArgs after = new AfterQueryRefBdEventArgs(entity, field.getName(),
                Store.query(field.getBaseEntityId(), before.getFilters()).toArray(new DynamicObject[0]));
        hr.forEach(p -> p.afterQueryRefBd(after));
        StringJoiner listed = new StringJoiner(",");
        for (DynamicObject d : after.getDatas()) {
            listed.add(d.getPkValue() + "(" + d.get("number") + ")");
        }
        Out.print("refbd " + field.getName() + " " + field.getBaseEntityId() + ": " + listed);
        for (Object[] cell : cells) {
            ImportBillData bill = (ImportBillData) cell[0];
            JSONObject ref = (JSONObject) cell[2];
            DynamicObject found = null;
            for (DynamicObject d : after.getDatas()) {
                if (ref.getString("number").equals(d.getString("number"))) {
                    found = d;
                    break;
                }
            }
            if (found == null) {
                log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(),
                        ((JSONObject) cell[1]).getInteger("$excelIndex"), notFound(field.getName(), ref.getString("number")));
            } else {
                ref.put("id", found.getPkValue());
            }
        }
    }

    // ---- shared

    private static JSONObject asRef(Object v) {
        if (v instanceof JSONObject) {
            return (JSONObject) v;
        }
        JSONObject ref = new JSONObject(true);
        ref.put("number", String.valueOf(v));
        return ref;
    }

    private static String notFound(String field, String number) {
        return "\"" + field + "\": no record numbered \"" + number + "\"";
    }

    private static DynamicObject byNumber(String entity, String number) {
        List<DynamicObject> found = Store.query(entity, new QFilter("number", "=", number));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The id of the stored record with the row's number (the update key), or null for a new record. */
    private static Object existingId(String entity, JSONObject row) {
        String number = row.getString("number");
        if (number == null || number.isEmpty()) {
            return null;
        }
        DynamicObject found = byNumber(entity, number);
        return found == null ? null : found.getPkValue();
    }

    /** The number of sheet rows a bill takes: one, or as many as its longest entry. */
    private static int entrySpan(DynamicObjectType type, JSONObject row) {
        int span = 1;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (type.getProperty(e.getKey()) instanceof EntryProp && e.getValue() instanceof JSONArray) {
                span = Math.max(span, ((JSONArray) e.getValue()).size());
            }
        }
        return span;
    }

    /** The data object of an imported bill: the stored record with the imported values on top, or a new one. */
    private static DynamicObject toObject(DynamicObjectType type, JSONObject data, Object pk) {
        DynamicObject obj = pk == null ? null : Store.load(type.getName(), pk);
        if (obj == null) {
            obj = new DynamicObject(type);
            if (pk != null) {
                obj.set("id", pk);
            }
        }
        toRaw(type, data).forEach(obj::set);
        return obj;
    }

    private static Map<String, Object> toRaw(DynamicObjectType type, JSONObject data) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            IDataEntityProperty p = type.getProperty(key);
            Object v = e.getValue();
            if (key.startsWith("$") || "id".equals(key) || (p == null && type.isDeclared())) {
                continue;
            }
            if (p instanceof BasedataProp) {
                v = v instanceof JSONObject ? ((JSONObject) v).get("id") : null;
            } else if (p instanceof EntryProp && v instanceof JSONArray) {
                List<Object> entries = new ArrayList<>();
                for (Object r : (JSONArray) v) {
                    entries.add(toRaw(((EntryProp) p).getDynamicCollectionItemPropertyType(), (JSONObject) r));
                }
                v = entries;
            } else if (p instanceof ComboProp && v != null) {
                // a combo cell holds an item's caption (or its value); the record keeps the value
                for (ValueMapItem item : ((ComboProp) p).getComboItems()) {
                    if (item.getName() != null && item.getName().toString().equals(v.toString())) {
                        v = item.getValue();
                    }
                }
            }
            raw.put(key, v);
        }
        return raw;
    }
}
