// Stand-in for Realm (in-memory, not the real library): the name picks the in-memory store.
package io.realm;

import java.util.Objects;

public class RealmConfiguration {
    final String name;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder b) {
        name = b.name;
        schemaVersion = b.schemaVersion;
        migration = b.migration;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RealmConfiguration c && Objects.equals(name, c.name)
                && schemaVersion == c.schemaVersion && Objects.equals(migration, c.migration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, schemaVersion, migration);
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        /**
         * A null or empty name is kept here, while Realm's builder throws IllegalArgumentException
         * for it.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
