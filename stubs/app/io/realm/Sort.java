// Stands in for io.realm.Sort of the Realm Android library (native engine can't load under Robolectric).
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
