// Stand-in platform: value kinds of properties, their defaults, conversions and printed form.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Values {
    private Values() {
    }

    public static Object defaultValue(DynamicProperty p, DynamicObject owner) {
        if (p.getDefaultValue() != null) {
            return convert(p, p.getDefaultValue(), owner);
        }
        switch (p.getKind()) {
            case "text":
            case "combo":
            case "multilang":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            case "entry":
                return new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), owner);
            case "mulbasedata":
                return new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType(), owner);
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    public static Object convert(DynamicProperty p, Object raw, DynamicObject owner) {
        if (raw == null) {
            return "entry".equals(p.getKind()) || "mulbasedata".equals(p.getKind()) ? defaultValue(p, owner) : null;
        }
        switch (p.getKind()) {
            case "text":
            case "combo":
            case "multilang":
                return raw instanceof String ? raw : text(raw);
            case "decimal":
                return toDecimal(raw);
            case "integer":
                return (int) toLong(raw);
            case "long":
                return toLong(raw);
            case "boolean":
                return toBoolean(raw);
            case "date":
                return toDate(raw);
            case "basedata":
                return raw instanceof DynamicObject ? raw : key(raw);
            case "mulbasedata":
                return mulBasedata((MulBasedataProp) p, raw, owner);
            case "entry":
                if (raw instanceof DynamicObjectCollection) {
                    return raw;
                }
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType, owner);
                for (Object row : (Collection<Object>) raw) {
                    rows.add(row instanceof DynamicObject ? (DynamicObject) row : fromRaw(rowType, (Map<String, Object>) row));
                }
                return rows;
            default:
                return raw;
        }
    }

    /** Multi-select base data from rows, ids (an array or a list) or stored rows; each row gets both its reference and id. */
    @SuppressWarnings("unchecked")
    private static DynamicObjectCollection mulBasedata(MulBasedataProp p, Object raw, DynamicObject owner) {
        DynamicObjectType rowType = p.getDynamicCollectionItemPropertyType();
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, owner);
        Collection<Object> items = raw instanceof Object[] ? java.util.Arrays.asList((Object[]) raw)
                : raw instanceof Collection ? (Collection<Object>) raw : java.util.Collections.singletonList(raw);
        for (Object item : items) {
            DynamicObject row;
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid_id")) {
                row = (DynamicObject) item;
            } else if (item instanceof Map) {
                row = fromRaw(rowType, (Map<String, Object>) item);
            } else {
                row = new DynamicObject(rowType);
                row.set("fbasedataid_id", key(item));
            }
            if (row.rawValues().get("fbasedataid") == null && row.rawValues().get("fbasedataid_id") != null) {
                row.set("fbasedataid", row.rawValues().get("fbasedataid_id"));
            }
            if (row.rawValues().get("fbasedataid_id") == null && row.rawValues().get("fbasedataid") != null) {
                row.set("fbasedataid_id", key(row.rawValues().get("fbasedataid")));
            }
            rows.add(row);
        }
        return rows;
    }

    /** A multilingual field's value as the platform hands it on: one row per language (localeid and the text). */
    public static DynamicObjectCollection localeRows(String field, Object text) {
        DynamicObjectType rowType = new DynamicObjectType(field + "_lang");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        DynamicObject row = new DynamicObject(rowType);
        row.set("localeid", kd.bos.context.RequestContext.get().getLang().name());
        row.set(field, text);
        rows.add(row);
        return rows;
    }

    /** A primary key as the store keeps it: a Long where it is numeric. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,19}")) {
            try {
                return Long.parseLong((String) pk);
            } catch (NumberFormatException e) {
                return pk;
            }
        }
        return pk;
    }

    public static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject obj = new DynamicObject(type);
        raw.forEach(obj::set);
        return obj;
    }

    public static Map<String, Object> toRaw(DynamicObject obj) {
        Map<String, Object> raw = new LinkedHashMap<>();
        obj.rawValues().forEach((k, v) -> {
            if (v instanceof DynamicObject) {
                v = key(((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new java.util.ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toRaw(row));
                }
                v = rows;
            }
            raw.put(k, v);
        });
        return raw;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = text(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** A value as text: plain decimals, dates as yyyy-MM-dd (with the time when it has one). */
    public static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
        }
        return String.valueOf(v);
    }

    /** A value as the launcher prints it: a referenced record as its id with its number. */
    public static String format(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            if (obj.getParent() != null || obj.getPkValue() == null) {
                return formatRecord(obj);
            }
            return obj.containsProperty("number") ? obj.getPkValue() + "(" + obj.get("number") + ")" : text(obj.getPkValue());
        }
        if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty("fbasedataid_id") != null) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            ((DynamicObjectCollection) v).forEach(x -> j.add(text(x.rawValues().get("fbasedataid_id"))));
            return j.toString();
        }
        if (v instanceof Collection) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            ((Collection<?>) v).forEach(x -> j.add(format(x)));
            return j.toString();
        }
        return text(v);
    }

    /** A whole record: each value, references as their id. */
    public static String formatRecord(DynamicObject obj) {
        StringJoiner j = new StringJoiner(", ", "{", "}");
        obj.rawValues().forEach((k, x) -> j.add(k + "=" + (x instanceof DynamicObject && ((DynamicObject) x).getParent() == null
                ? text(((DynamicObject) x).getPkValue()) : format(x))));
        return j.toString();
    }
}
