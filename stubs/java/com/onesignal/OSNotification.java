// Stands in for OneSignal's OSNotification, built from the JSON that OneSignal.openNotification was given.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final JSONObject json;

    OSNotification(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSONObject() {
        return json;
    }

    public JSONObject getAdditionalData() {
        return json.optJSONObject("additionalData");
    }
}
