package kd.sihc.soeem.common.utils;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Serializes page-cache values in the platform's Base64 form, so that
 * SerializationUtils.deSerializeFromBase64 reads them back.
 */
public final class BesSerializationUtils {
    private BesSerializationUtils() {
    }

    public static String serialize(Object value) {
        return SerializationUtils.serializeToBase64(value);
    }
}
