/*
 * Caches one service object per class, created on the first request by
 * BesServiceFactory.getService. computeIfAbsent on a ConcurrentHashMap lets concurrent first calls
 * share a single instance.
 */
package kd.sihc.soeem.business.domain.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hrmp.bes.business.domain.BesServiceFactory;

/**
 * 本应用的服务工厂：每个服务类一个实例，由测评服务的工厂创建
 */
public final class SoeemServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private SoeemServiceFactory() {
    }

    public static Object getService(Class<?> serviceClass) {
        return SERVICES.computeIfAbsent(serviceClass, BesServiceFactory::getService);
    }
}
