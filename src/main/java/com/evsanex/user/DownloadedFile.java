package com.evsanex.user;

import io.realm.RealmObject;

/** A file downloaded under a subscription (SubscriptionManager), to remove when it ends. */
public class DownloadedFile extends RealmObject {
    private String path;

    public void setPath(String path) {
        this.path = path;
    }
}
