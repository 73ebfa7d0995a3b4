// Stand-in for the evaluation-service library's service factory: a new instance of the service class.
package kd.hrmp.bes.business.domain;

public final class BesServiceFactory {
    private BesServiceFactory() {
    }

    public static Object getService(Class<?> serviceClass) {
        try {
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + serviceClass.getName(), e);
        }
    }
}
