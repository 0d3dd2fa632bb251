// Stand-in for Realm (in-memory, not the real library): never called by the stand-in.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
