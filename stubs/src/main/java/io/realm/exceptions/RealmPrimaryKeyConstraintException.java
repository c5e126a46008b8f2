// Stand-in for Realm (io.realm:realm-android-library): thrown when copyToRealm meets a @PrimaryKey value already stored.
package io.realm.exceptions;

public class RealmPrimaryKeyConstraintException extends RuntimeException {

    public RealmPrimaryKeyConstraintException(String message) {
        super(message);
    }
}
