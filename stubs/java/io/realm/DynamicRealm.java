// Stand-in for Realm (in-memory, not the real library).
package io.realm;

public class DynamicRealm {
    public RealmSchema getSchema() {
        return new RealmSchema();
    }
}
