package com.evsanex.hlscreens;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evsanex.HLApplication;

/**
 * The language last chosen in the languages list, kept in the default preferences.
 */
public class LanguageManager {

    private static final String LAST_SELECTED_LANG = "last_selected_lang";
    private static final LanguageManager instance = new LanguageManager();

    public static LanguageManager get() {
        return instance;
    }

    public void storeLastSelectedLang(String isoCode) {
        prefs().edit().putString(LAST_SELECTED_LANG, isoCode).apply();
    }

    /** The iso code of the stored language, or null when none was chosen yet. */
    public String getLastStoredLang() {
        return prefs().getString(LAST_SELECTED_LANG, null);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(HLApplication.get());
    }
}
