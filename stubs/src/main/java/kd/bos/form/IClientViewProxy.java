// Stand-in for the platform's client proxy: calls on client-side controls.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object... args);

    void addAction(String action, Object args);
}
