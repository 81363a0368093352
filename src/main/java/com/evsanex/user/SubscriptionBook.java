package com.evsanex.user;

import io.realm.RealmObject;

/** A book downloaded under a subscription (SubscriptionManager). */
public class SubscriptionBook extends RealmObject {
    private int id;

    public void setId(int id) {
        this.id = id;
    }
}
