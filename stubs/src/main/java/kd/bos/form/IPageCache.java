// Stand-in for the platform's page cache: text values kept by a view between requests.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void saveChanges();
}
