/*
 * Stores per-URL revision numbers and dates, plus a books-migration flag, in private preferences;
 * unset keys read as 0, the epoch, or false.
 */
package com.evsanex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class CacheManager {
    /**
     * Loaded once when the class loads, through HLApplication.get(), so the application's onCreate
     * must have set instance before this class is first used.
     */
    private static SharedPreferences preferences = HLApplication.get().getSharedPreferences("cache_pref", Context.MODE_PRIVATE);
    private static final String MIGRATION_STATE_CACHE_KEY = "migration_state";

    public static long getRevisionForUrl(String url) {
        return preferences.getLong(url, 0);
    }

    public static Date getRevisionDate(String url) {
        return new Date(preferences.getLong("date" + url, 0));
    }

    /**
     * Both keys go into one apply, so the revision and its date are written together.
     */
    public static void storeRevisionInfo(String url, Date date, long revision) {
        preferences.edit().putLong(url, revision)
                .putLong("date" + url, date.getTime())
                .apply();
    }

    public static void storeBooksMigrationState(boolean state) {
        preferences.edit().putBoolean(MIGRATION_STATE_CACHE_KEY, state).apply();
    }

    public static boolean isBooksMigrated() {
        return preferences.getBoolean(MIGRATION_STATE_CACHE_KEY, false);
    }
}
