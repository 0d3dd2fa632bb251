// Stand-in for Realm (in-memory, not the real library).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
