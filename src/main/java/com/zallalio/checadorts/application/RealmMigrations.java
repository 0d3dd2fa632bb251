/*
 * Realm migration whose migrate callback reads the schema and builds BaseApp and SPClass from a
 * context kept in a static field.
 */
package com.zallalio.checadorts.application;

import android.content.Context;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class RealmMigrations implements RealmMigration {

    private static Context context;
    private RealmConfiguration realmConfi;
    private Realm realm = Realm.getDefaultInstance();

    public RealmMigrations(Context context){
        // Static, so the last constructed instance's context is the one every instance uses.
        RealmMigrations.context = context;
    }


    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();
        BaseApp baseApp = new BaseApp(context);
        SPClass spClass = new SPClass(context);
    }

    @Override
    public int hashCode() {
        return 3;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof RealmMigrations);
    }
}
