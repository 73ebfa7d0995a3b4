// Stand-in for the platform's permission item cache: the name of a permission item, read from the store.
package kd.bos.permission.cache.helper;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public final class PermItemHelper {
    private PermItemHelper() {
    }

    /** The name of the perm_permitem row whose number is the item id, else the id itself. */
    public static String getPermItemNameById(String permItemId) {
        return MemoryStore.current().query("perm_permitem", new QFilter("number", "=", permItemId)).stream()
                .map(row -> row.getString("name")).findFirst().orElse(permItemId);
    }
}
