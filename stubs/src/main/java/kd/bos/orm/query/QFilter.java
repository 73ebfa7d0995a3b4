// Stand-in for the platform's query filter: a condition on a (dotted) property, joined with and/or.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Joins another condition; a null one adds nothing. */
    public QFilter and(QFilter other) {
        if (other == null) {
            return this;
        }
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    /** Whether the row passes: and binds the conditions before it, or starts a new alternative. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        boolean passed = false;
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            if ("and".equals(nest[0])) {
                result = result && next;
            } else {
                passed |= result;
                result = next;
            }
        }
        return passed || result;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        resolve(row, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        boolean anyMatch = false;
        for (Object one : found) {
            anyMatch |= match(one);
        }
        return negative != anyMatch;
    }

    /** Collects the values at the path; an entry on the way yields one value per row. */
    private static void resolve(Object current, String[] path, int index, List<Object> found) {
        if (index == path.length) {
            found.add(current);
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                resolve(row, path, index, found);
            }
        } else if (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            resolve(obj.containsProperty(path[index]) ? obj.get(path[index]) : null, path, index + 1, found);
        } else if (current != null && index == path.length - 1 && "id".equals(path[index])) {
            found.add(current);
        }
    }

    /** The positive form of the comparison, so that != and not in are the negation of = and in. */
    private boolean match(Object actual) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return compare(actual, value) == 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
            case "not in":
                for (Object one : values()) {
                    if (compare(actual, one) == 0) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return actual != null && Pattern.compile(String.valueOf(value).replace("%", ".*").replace("_", "."),
                        Pattern.DOTALL).matcher(actual.toString()).matches();
            case "is null":
            case "is not null":
                return actual == null || "".equals(actual.toString().trim());
            default:
                throw new UnsupportedOperationException("compare " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    /** Numbers compare by value, dates by time, booleans false first (a flag "0" or "1" equals one), other values by their text; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Boolean && right instanceof Boolean) {
            return Boolean.compare((Boolean) left, (Boolean) right);
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return flag(left).equals(flag(right)) ? 0 : 1;
        }
        if ((left instanceof Number || right instanceof Number) && isNumber(left) && isNumber(right)) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return ((Comparable) left.toString()).compareTo(right.toString());
    }

    /** A flag as the store keeps it: true and "true" are "1", false and "false" "0". */
    private static String flag(Object value) {
        String text = String.valueOf(value);
        return "true".equalsIgnoreCase(text) ? "1" : "false".equalsIgnoreCase(text) ? "0" : text;
    }

    private static boolean isNumber(Object value) {
        return value.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }
}
