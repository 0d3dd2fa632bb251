// Stand-in for Realm (in-memory, not the real library): base class of stored models.
package io.realm;

public abstract class RealmObject {
}
