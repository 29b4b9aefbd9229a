// Stand-in for the platform's data model: keeps the form's record, sets values and tells the plug-ins of each change.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Out;
import kd.bos.host.Values;
import kd.bos.service.IBaseDataService;

public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private Consumer<PropertyChangedArgs> changeListener = e -> { };
    private Consumer<PropertyChangedArgs> beforeChangeListener = e -> { };
    private Consumer<AfterDeleteRowEventArgs> rowDeleteListener = e -> { };

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** Stand-in only: the view that tells its plug-ins of each change. */
    public void setChangeListener(Consumer<PropertyChangedArgs> changeListener) {
        this.changeListener = changeListener;
    }

    /** Stand-in only: the view that tells its plug-ins of each change before it is made. */
    public void setBeforeChangeListener(Consumer<PropertyChangedArgs> beforeChangeListener) {
        this.beforeChangeListener = beforeChangeListener;
    }

    /** Stand-in only: the view that tells its plug-ins of deleted entry rows. */
    public void setRowDeleteListener(Consumer<AfterDeleteRowEventArgs> rowDeleteListener) {
        this.rowDeleteListener = rowDeleteListener;
    }

    public void createNewData() {
        data = new DynamicObject(type);
        dataChanged = false;
    }

    /** Stand-in only: puts a loaded record in the model. */
    public void loadData(DynamicObject record) {
        data = record;
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    /** The entry that holds a field (at any depth), or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        return entryHolding(type, key, false);
    }

    /** Stand-in only: the entry whose rows hold a sub-entry, or null for an entry of the header. */
    public String parentEntryOf(String entryKey) {
        if (type.getProperty(entryKey) != null) {
            return null;
        }
        return entryHolding(type, entryKey, true);
    }

    /** The entry (at any depth below owner) whose rows hold the key: a field, or a sub-entry when subEntry is true. */
    private static String entryHolding(DynamicObjectType owner, String key, boolean subEntry) {
        for (IDataEntityProperty p : owner.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                IDataEntityProperty held = rowType.getProperty(key);
                if (held != null && held instanceof EntryProp == subEntry) {
                    return p.getName();
                }
                String inner = entryHolding(rowType, key, subEntry);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : getEntryEntity(entry).get(row);
    }

    /** How an entry row is printed: a sub-entry row with the row of its parent entry. */
    private String rowLabel(String entry, int row) {
        String parent = parentEntryOf(entry);
        return (parent == null ? "" : rowLabel(parent, getEntryCurrentRowIndex(parent)) + ".") + entry + "[" + row + "]";
    }

    @Override
    public Object getValue(String key) {
        return entryOf(key) == null ? data.get(key) : getValue(key, Math.max(0, getEntryCurrentRowIndex(entryOf(key))));
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, entryOf(key) == null ? -1 : Math.max(0, getEntryCurrentRowIndex(entryOf(key))));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target = holder(key, row);
        Object old = target.get(key);
        if (initDepth == 0 && !java.util.Objects.equals(old, value)) {
            beforeChangeListener.accept(new PropertyChangedArgs(target.getDataEntityType().getProperty(key),
                    new ChangeData[] {new ChangeData(target, row < 0 ? 0 : row, old, value)}));
        }
        target.set(key, value);
        Object now = target.get(key);
        String entry = entryOf(key);
        Out.print("value " + (entry == null ? key : rowLabel(entry, row) + "." + key) + "=" + Values.format(now));
        // as on the platform, setting a field to the value it holds is no change
        if (initDepth == 0 && !java.util.Objects.equals(old, now)) {
            dataChanged = true;
            DynamicObjectType owner = target.getDataEntityType();
            // a multilingual field's change carries its texts per language
            boolean multilang = owner.getProperty(key) instanceof DynamicProperty && "multilang".equals(owner.getProperty(key).getKind());
            changeListener.accept(new PropertyChangedArgs(owner.getProperty(key),
                    new ChangeData[] {new ChangeData(target, row < 0 ? 0 : row, old, multilang ? Values.localeRows(key, now) : now)}));
        }
    }

    /** An entry's rows; a sub-entry's are those of its parent entry's current row (none when it has no current row). */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parents = getEntryEntity(parent);
        int current = getEntryCurrentRowIndex(parent);
        if (current < 0 || current >= parents.size()) {
            DynamicObjectType rowType = ((EntryProp) parents.getDynamicObjectType().getProperty(entryKey))
                    .getDynamicCollectionItemPropertyType();
            return new DynamicObjectCollection(rowType, null);
        }
        return parents.get(current).getDynamicObjectCollection(entryKey);
    }

    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer current = currentRows.get(entryKey);
        if (current == null || current >= size) {
            return size > 0 ? 0 : -1;
        }
        return current;
    }

    /** Makes a row current; a sub-entry then shows that row's rows, from their first (unless the row was current already). */
    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.keySet().removeIf(k -> entryKey.equals(parentEntryOf(k)) && getEntryCurrentRowIndex(entryKey) != row);
        currentRows.put(entryKey, row);
    }

    /** The entry property of an entry or sub-entry. */
    private EntryProp entryProp(String entryKey) {
        String parent = parentEntryOf(entryKey);
        return (EntryProp) (parent == null ? type : entryProp(parent).getDynamicCollectionItemPropertyType())
                .getProperty(entryKey);
    }

    /** Stand-in only: numbers an entry's rows 1, 2, … after rows came, went or moved. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(at + i, new DynamicObject(rows.getDynamicObjectType()));
            added[i] = at + i;
        }
        renumber(rows);
        dataChanged = true;
        Out.print("append " + rowLabel(entryKey, at) + " count=" + count);
        return added;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            all.remove(sorted[i]);
        }
        renumber(all);
        dataChanged = true;
        Out.print("delete " + rowLabel(entryKey, sorted.length == 0 ? -1 : sorted[0]) + " rows=" + Arrays.toString(sorted));
        rowDeleteListener.accept(new AfterDeleteRowEventArgs(entryProp(entryKey), sorted));
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
        Out.print("clear " + entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(at, rowData);
        renumber(rows);
        dataChanged = true;
        Out.print("insert " + rowLabel(entryKey, at) + " " + Values.formatRecord(rowData));
        return at;
    }

    /** Adds empty rows; returns their indexes. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] added = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            added[i] = createNewEntryRow(entryKey);
        }
        return added;
    }

    /** Adds one row per row of the setter, its values set in init mode; returns the new rows' indexes. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = rows.addNew();
            for (String field : setter.getFields()) {
                Object v = setter.get(field, i);
                row.set(field, v instanceof Number && row.getDataEntityType().getProperty(field) instanceof BasedataProp
                        && ((Number) v).longValue() == 0L ? null : v);
            }
            added[i] = rows.size() - 1;
            Out.print("add " + rowLabel(entryKey, added[i]) + " " + Values.formatRecord(row));
        }
        renumber(rows);
        dataChanged = true;
        return added;
    }

    /** Takes in rows that were added to an entry's collections directly: their numbering; prints the rows. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        dataChanged = true;
        renumber(rows);
        for (DynamicObject row : rows) {
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (p instanceof EntryProp) {
                    renumber(row.getDynamicObjectCollection(p.getName()));
                }
            }
        }
        Out.print("rows " + rows.getDynamicObjectType().getName() + " " + Values.format(rows));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IBaseDataService.class) {
            return (T) new IBaseDataService() { };
        }
        throw new UnsupportedOperationException("no service " + serviceClass.getName());
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        dataChanged = true;
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** Stand-in only: a plain description of the unsaved changes. */
    @Override
    public String getChangeDesc() {
        return dataChanged ? "changed" : "";
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return appendEntryRow(entryKey, row, 1)[0];
    }

    /** Removes the rows of every entry in which no field holds a value. */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                data.getDynamicObjectCollection(p.getName()).removeIf(row -> row.rawValues().entrySet().stream()
                        .filter(e -> !"id".equals(e.getKey()) && !"seq".equals(e.getKey()))
                        .allMatch(e -> isEmptyValue(e.getValue())));
            }
        }
    }

    private static boolean isEmptyValue(Object v) {
        return v == null || "".equals(v) || Boolean.FALSE.equals(v)
                || v instanceof Number && new java.math.BigDecimal(v.toString()).signum() == 0
                || v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty();
    }

    /** A header or entry field, or an entry, by its key. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        return p != null ? p : type.getAllFields().get(key);
    }

    /** Inserts the rows, in their order, at a row of the entry. */
    @Override
    public void batchInsertEntryRow(EntryProp entryProp, int row, DynamicObjectCollection newRows) {
        DynamicObjectCollection rows = getEntryEntity(entryProp.getName());
        int at = row < 0 || row > rows.size() ? rows.size() : row;
        for (int i = 0; i < newRows.size(); i++) {
            rows.add(at + i, newRows.get(i));
            Out.print("insert " + rowLabel(entryProp.getName(), at + i) + " " + Values.formatRecord(newRows.get(i)));
        }
        renumber(rows);
        dataChanged = true;
    }

    /** Swaps a row with the one above it. */
    @Override
    public void moveEntryRowUp(String entryKey, int row) {
        swapRows(entryKey, row - 1, row);
    }

    /** Swaps a row with the one below it. */
    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        swapRows(entryKey, row, row + 1);
    }

    private void swapRows(String entryKey, int upper, int lower) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (upper < 0 || lower >= rows.size()) {
            return;
        }
        rows.add(upper, rows.remove(lower));
        renumber(rows);
        dataChanged = true;
        Out.print("move " + rowLabel(entryKey, lower) + " to " + upper);
    }
}
