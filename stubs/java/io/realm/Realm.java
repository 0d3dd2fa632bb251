// Stand-in for Realm (in-memory, not the real library): rows live in static stores, one per
// configuration name, shared by all its instances for the life of the process.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    /** One configuration's rows by class; the lock is its write transaction (held by one thread). */
    static final class Store {
        Map<Class<?>, List<Object>> tables = new HashMap<>();
        Map<Class<?>, List<Object>> saved;
        final ReentrantLock tx = new ReentrantLock();
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfig;
    final Store store;

    private Realm(Store store) {
        this.store = store;
    }

    /** The first call sets the built-in default configuration; later calls keep the current one. */
    public static synchronized void init(Context ctx) {
        if (defaultConfig == null) {
            defaultConfig = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfig == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(STORES.computeIfAbsent(defaultConfig.name, n -> new Store()));
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration c) {
        if (c == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfig = c;
    }

    /** Waits while another thread holds this configuration's write transaction. */
    public void beginTransaction() {
        if (isInTransaction()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.tx.lock();
        synchronized (store) {
            store.saved = new HashMap<>();
            store.tables.forEach((c, rows) -> store.saved.put(c, new ArrayList<>(rows)));
        }
    }

    public void commitTransaction() {
        end(false);
    }

    /** Restores the rows as they were at beginTransaction (fields changed through setters stay). */
    public void cancelTransaction() {
        // Realm rolls back field changes made during the transaction as well, not only added and
        // deleted rows.
        end(true);
    }

    private void end(boolean cancel) {
        if (!isInTransaction()) {
            throw new IllegalStateException("Not in a write transaction");
        }
        synchronized (store) {
            if (cancel) {
                store.tables = store.saved;
            }
            store.saved = null;
        }
        store.tx.unlock();
    }

    public boolean isInTransaction() {
        return store.tx.isHeldByCurrentThread();
    }

    void checkWrite() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /** Stores and returns a field-by-field copy (byte arrays cloned) made with the no-argument constructor. */
    public <E extends RealmObject> E copyToRealm(E obj) {
        // Realm returns a managed proxy and also copies referenced RealmObjects, while here every
        // reference other than a byte array is shared with the argument. A null argument fails
        // here with NullPointerException, where Realm throws IllegalArgumentException.
        checkWrite();
        try {
            Constructor<? extends RealmObject> k = obj.getClass().getDeclaredConstructor();
            k.setAccessible(true);
            RealmObject copy = k.newInstance();
            for (Field f : obj.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    Object v = f.get(obj);
                    f.set(copy, v instanceof byte[] b ? b.clone() : v);
                }
            }
            synchronized (store) {
                store.tables.computeIfAbsent(obj.getClass(), c -> new ArrayList<>()).add(copy);
            }
            @SuppressWarnings("unchecked")
            E stored = (E) copy;
            return stored;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void delete(Class<? extends RealmObject> cls) {
        checkWrite();
        synchronized (store) {
            store.tables.remove(cls);
        }
    }

    /**
     * No thread check is made here, while Realm throws IllegalStateException when an instance is
     * used from a thread other than the one that opened it.
     */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        return new RealmQuery<>(this, cls);
    }

    /** Nothing to release: the rows stay in memory. An open transaction is not cancelled. */
    public void close() {
    }
}
