// Stands in for the OneSignal push SDK, whose dependencies are not served. It records the app id and
// log levels and keeps the opened-notification handler; a test (or a try) delivers an opened
// notification with openNotification(JSONObject).
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public class OneSignal {
    private static LOG_LEVEL logLevel;
    private static LOG_LEVEL visualLogLevel;
    private static Context context;
    private static String appId;
    private static OSNotificationOpenedHandler openedHandler;

    public enum LOG_LEVEL {
        NONE, VERBOSE
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public static void setLogLevel(LOG_LEVEL inLogLevel, LOG_LEVEL inVisualLogLevel) {
        logLevel = inLogLevel;
        visualLogLevel = inVisualLogLevel;
    }

    public static void initWithContext(Context inContext) {
        context = inContext;
    }

    public static void setAppId(String inAppId) {
        appId = inAppId;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    /** Hands the kept handler an opened notification; its "additionalData" object is the data. */
    public static void openNotification(JSONObject notification) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(notification)));
        }
    }
}
