// Stand-in for Realm (in-memory, not the real library): empty.
package io.realm;

public class RealmSchema {
}
