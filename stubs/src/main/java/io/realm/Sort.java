// Stand-in for Realm (io.realm:realm-android-library): sort orders.
package io.realm;

public enum Sort {
    DESCENDING
}
