// Stand-in helper of the platform stand-in: lenient value conversion shared by the data model and the runner.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

import kd.bos.orm.MemoryStore;

public final class Values {
    private Values() {
    }

    /** Converts a value to a field type: integer, decimal, date, boolean, basedata:<entity>, mulbasedata:<entity>, text. */
    public static Object convert(Object value, String type) {
        if (value == null || type == null) {
            return value;
        }
        if (type.startsWith("mulbasedata:")) {
            return mulBasedata(value, type.substring("mulbasedata:".length()));
        }
        if (type.startsWith("basedata:")) {
            if (value instanceof DynamicObject) {
                return value;
            }
            return MemoryStore.current().find(type.substring("basedata:".length()), toLong(value));
        }
        switch (type) {
            case "integer":
                return isBlank(value) ? null : (int) toLong(value);
            case "long":
                return isBlank(value) ? null : toLong(value);
            case "decimal":
                return toDecimal(value);
            case "date":
                return toDate(value);
            case "boolean":
                return toBoolean(value);
            case "text":
                return value instanceof DynamicObject ? value : value.toString();
            default:
                return value;
        }
    }

    /**
     * The rows of a multi-basedata field, one a referenced object (fbasedataid, with its id as fbasedataid_id),
     * from ids or objects; the rows of such a field are taken as they are, so two fields may share them.
     */
    private static DynamicObjectCollection mulBasedata(Object value, String entity) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType() != null
                && ((DynamicObjectCollection) value).getDynamicObjectType().fieldType("fbasedataid") != null) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, true);
        rowType.addField("fbasedataid", "basedata:" + entity);
        rowType.addField("fbasedataid_id", "long");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object item : items) {
            // a row of another multi-basedata value (as the store holds one) gives its referenced object
            boolean row = item instanceof DynamicObject && ((DynamicObject) item).values().containsKey("fbasedataid");
            rows.addNew().set("fbasedataid", row ? ((DynamicObject) item).get("fbasedataid") : item);
        }
        return rows;
    }

    static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return isBlank(value) ? 0L : new BigDecimal(value.toString().trim()).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return isBlank(value) ? null : new BigDecimal(value.toString().trim());
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** Prints a date as yyyy-MM-dd, or with its time when it has one. */
    public static String formatDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
        return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(date);
    }
}
