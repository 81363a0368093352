package com.evsanex.user;

import io.realm.RealmObject;

/** A purchased sku (PurchasesDB.exists). */
public class Purchase extends RealmObject {
    private String sku;
}
