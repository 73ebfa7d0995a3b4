// Stand-in for the HR base layer's JSON helper, handed on to fastjson.
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public final class HRJSONUtils {
    private HRJSONUtils() {
    }

    /**
     * The JSON text as the type with the given type arguments (Map.class with {Long.class, List.class} gives a
     * Map<Long, List>, in the text's order); null text gives null. Whole numbers in parts left untyped come as Long, like the ids they are.
     */
    public static Object cast(String json, Class<?> type, Class<?>[] arguments) throws IOException {
        if (json == null) {
            return null;
        }
        Type target = arguments == null || arguments.length == 0 ? type : new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return arguments;
            }

            @Override
            public Type getRawType() {
                return type == Map.class ? LinkedHashMap.class : type;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
        try {
            return longs(JSON.parseObject(json, target));
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof Map) {
            ((Map<Object, Object>) value).replaceAll((k, v) -> longs(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(HRJSONUtils::longs);
        } else if (value instanceof Collection) {
            Collection<Object> values = (Collection<Object>) value;
            Object[] copy = values.toArray();
            values.clear();
            for (Object one : copy) {
                values.add(longs(one));
            }
        }
        return value;
    }
}
