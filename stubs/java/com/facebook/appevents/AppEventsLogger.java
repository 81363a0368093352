// Stands in for Facebook's app events logger; nothing is logged here.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
