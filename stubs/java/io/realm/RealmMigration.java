// Stand-in for Realm (in-memory, not the real library): never called, as nothing is on disk.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
