// Stand-in for Realm (in-memory, not the real library): a snapshot of the stored rows that
// matched at findAll; the rows themselves are the stored objects.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Realm's results are live and follow later commits, while this list changes only through
 * deleteAllFromRealm.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Removes these rows from the store, leaving these results empty; false if there were none. */
    public boolean deleteAllFromRealm() {
        realm.checkWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        gone.addAll(rows);
        synchronized (realm.store) {
            realm.store.tables.values().forEach(t -> t.removeIf(gone::contains));
        }
        boolean any = !rows.isEmpty();
        rows.clear();
        return any;
    }
}
