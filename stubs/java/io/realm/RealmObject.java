// Stands in for Realm's RealmObject: the base of the stored models, which know their store.
package io.realm;

public abstract class RealmObject {
    Realm realm;

    public void deleteFromRealm() {
        realm.list(getClass()).remove(this);
    }
}
