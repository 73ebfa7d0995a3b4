package kd.sihc.soeem.business.domain.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本应用的服务工厂：每个服务类一个实例
 */
public final class SoeemServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private SoeemServiceFactory() {
    }

    public static Object getService(Class<?> serviceClass) {
        return SERVICES.computeIfAbsent(serviceClass, type -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + type.getName(), e);
            }
        });
    }
}
