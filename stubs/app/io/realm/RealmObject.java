// Stands in for io.realm.RealmObject of the Realm Android library (native engine can't load under
// Robolectric). An object found through a query remembers its Realm, so deleteFromRealm can remove it.
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) throw new IllegalStateException("Object is not managed by Realm");
        realm.remove(this);
        realm = null;
    }
}
