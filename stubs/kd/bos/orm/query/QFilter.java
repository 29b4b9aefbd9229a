// Stand-in for the platform's query filter, evaluated for real on the records of the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Values;

/**
 * Tests records in memory, whereas the platform turns the filter into a database query. A dotted
 * property walks through references and entry collections, so one record can yield several values.
 * A positive comparison passes if any of those values matches, and a negated one passes only if
 * none does. A missing value counts as null, an empty reference's id reads as 0, and references
 * compare by primary key. Null equals an empty string, numbers and dates compare by value, and
 * other values compare as text.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter filter) {
        if (filter == null) {
            return this;
        }
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as text that fromSerializedString reads back. */
    public String toSerializedString() {
        return SerializationUtils.serializeToBase64(this);
    }

    /** The filter written by toSerializedString; null for no text. */
    public static QFilter fromSerializedString(String text) {
        return text == null || text.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(text);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Stand-in only: whether a record passes this filter and its nested ones, taken from left to right. */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(record);
            result = "AND".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject record) {
        // A property of "1" compares its value with "1" directly, so "1 = 1" passes every record
        // and "1 != 1" passes none.
        if ("1".equals(property) && value != null) {
            boolean same = "1".equals(String.valueOf(value));
            return "!=".equals(cp) || "<>".equals(cp) ? !same : same;
        }
        List<Object> found = new ArrayList<>();
        collect(record, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object v : found) {
            if (compare(v)) {
                return !negative;
            }
        }
        return negative;
    }

    private static void collect(Object node, String path, List<Object> found) {
        if (node instanceof Collection) {
            for (Object row : (Collection<?>) node) {
                collect(row, path, found);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            // an empty reference's id reads as 0, as the platform stores it
            found.add(node == null && "id".equals(path) ? (Object) 0L : null);
            return;
        }
        DynamicObject obj = (DynamicObject) node;
        if (obj.containsProperty(path)) {
            Object v = obj.get(path);
            if (v instanceof Collection) {
                for (Object row : (Collection<?>) v) {
                    found.add(row);
                }
            } else {
                found.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            found.add(null);
            return;
        }
        collect(obj.get(path.substring(0, dot)), path.substring(dot + 1), found);
    }

    /** The positive form of the comparison (for "!=", "not in", "not like" and "is not null" the caller negates it). */
    private boolean compare(Object v) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(v, value);
            case "in":
            case "not in":
                for (Object candidate : values(value)) {
                    if (same(v, candidate)) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
            case "ftlike":
                return v != null && like(Values.text(plain(v)), String.valueOf(value));
            case "is null":
            case "is not null":
                Object p = plain(v);
                return p == null || "".equals(p) || (v instanceof DynamicObject && Values.toLong(p) == 0L);
            case ">":
                return order(v, value) > 0;
            case ">=":
                return order(v, value) >= 0;
            case "<":
                return order(v, value) < 0;
            case "<=":
                return order(v, value) <= 0;
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return List.of(value);
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof Number || b instanceof Number || a instanceof Date || b instanceof Date) {
            return order(a, b) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Values.toBoolean(a) == Values.toBoolean(b);
        }
        return Values.text(a).equals(Values.text(b));
    }

    private static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Values.toDate(a).compareTo(Values.toDate(b));
        }
        try {
            BigDecimal x = Values.toDecimal(a);
            BigDecimal y = Values.toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        } catch (NumberFormatException e) {
            // not numbers: compared as text
        }
        return Values.text(a).compareTo(Values.text(b));
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + (value == null ? "" : " " + Values.format(value)));
        for (Object[] nest : nests) {
            s.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return s.toString();
    }
}
