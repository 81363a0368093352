/*
 * Records, for each category, section and language, whether its download-all run has finished, in
 * the private preferences file "download_all". The helper stores false when a run starts, sets
 * true when it ends restored, and removes the entry on cancel. getDownloadedCategories rebuilds
 * the wrappers from every entry.
 */
package com.evsanex.hlscreens.downloadall;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanex.HLApplication;
import com.evsanex.hlscreens.downloadall.DownloadAllHelper.CategoryWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sections whose download was started, kept in preferences: the key joins category, section
 * and language; the value tells whether the download finished (restored).
 */
public class DownloadAllDb {
    private static final String SEPARATOR = "\n";

    private SharedPreferences preferences() {
        return HLApplication.get().getSharedPreferences("download_all", Context.MODE_PRIVATE);
    }

    private static String key(CategoryWrapper category) {
        return category.category + SEPARATOR + category.section + SEPARATOR + category.lang;
    }

    public List<CategoryWrapper> getDownloadedCategories() {
        List<CategoryWrapper> categories = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences().getAll().entrySet()) {
            // Limit -1 keeps trailing empty parts, so a key such as "c\ns\n" still gives three
            // parts, the last one empty.
            String[] parts = entry.getKey().split(SEPARATOR, -1);
            categories.add(new CategoryWrapper(parts[0], parts[1], parts[2], (Boolean) entry.getValue()));
        }
        return categories;
    }

    void store(CategoryWrapper category) {
        preferences().edit().putBoolean(key(category), false).apply();
    }

    void markRestored(CategoryWrapper category) {
        preferences().edit().putBoolean(key(category), true).apply();
    }

    void remove(CategoryWrapper category) {
        preferences().edit().remove(key(category)).apply();
    }
}
