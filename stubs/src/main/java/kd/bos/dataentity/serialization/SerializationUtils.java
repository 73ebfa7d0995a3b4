// Stand-in for the platform's serialization helper: Java serialization in Base64 text, and JSON handed on to fastjson.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON text of the value; a data entity is written as its values. */
    public static String toJsonString(Object value) {
        return JSON.toJSONString(plain(value, false));
    }

    public static String toJsonString(Object value, boolean withType) {
        return toJsonString(value);
    }

    /** A list or map comes back as plain Java lists (ArrayList) and maps (LinkedHashMap), the keys text as in JSON. */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String text, Class<T> type) {
        if (List.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)) {
            return (T) plain(JSON.parse(text), true);
        }
        return JSON.parseObject(text, type);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> type) {
        return JSON.parseArray(text, type);
    }

    private static Object plain(Object value, boolean textKeys) {
        if (value instanceof DynamicObject) {
            return plain(((DynamicObject) value).values(), textKeys);
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(textKeys ? String.valueOf(k) : k, plain(v, textKeys)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v, textKeys)));
            return list;
        }
        return value;
    }
}
