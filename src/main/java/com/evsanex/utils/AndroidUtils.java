/*
 * Static helpers that read device state: network connectivity, the app's version name, and the
 * default locale's language and country.
 */
package com.evsanex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

public final class AndroidUtils {

    private AndroidUtils() {
    }

    public static boolean hasConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the result is null, which is reported as no connection.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The app's version name, or "" when the package is not found.
     */
    public static String getPackageVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Language and country come from the default locale, e.g. "en" and "US"; either can be empty
     * when the locale lacks it.
     */
    public static String getCurrentLanguageId() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCurrentCountry() {
        return Locale.getDefault().getCountry();
    }
}
