/*
 * A single shared instance, when a connection exists and no restore is running, reads the
 * downloaded categories from the DownloadAllHelper database. For each one whose isRestored() is
 * false, it starts a download with true as the last argument. One RestoreListener registered with
 * the helper removes each finished category from waitingForRestore, matching category, section and
 * language without regard to case. Once the list is empty, the in-progress flag is cleared and the
 * listener unregistered, so a later restoreIfNeeded call can start again.
 */
package com.evsanex.hlscreens.downloadall;

import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.hlscreens.downloadall.DownloadAllHelper.CategoryWrapper;
import com.evsanex.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads again the downloaded categories that are not yet marked as restored.
 */
public class DownloadAllRestoreHelper {
    private static String TAG = "RestoreHelper";
    private final static DownloadAllRestoreHelper instance = new DownloadAllRestoreHelper();
    /**
     * Categories started by the current restore that have not yet been reported finished.
     */
    private List<CategoryWrapper> waitingForRestore = new ArrayList<>();
    /**
     * Stops a second call from starting the same downloads again and adding a second listener.
     */
    private boolean restoreInProgress;

    public static DownloadAllRestoreHelper get() {
        return instance;
    }

    public void restoreIfNeeded() {
        if (restoreInProgress)
            return;
        // Returning without setting the flag lets a later call retry once a connection exists.
        if (!AndroidUtils.hasConnection(HLApplication.get()))
            return;

        List<CategoryWrapper> downloadedCategories =
                DownloadAllHelper.get().getDownloadAllDb().getDownloadedCategories();

        List<CategoryWrapper> forRestore = new ArrayList<>();
        for (CategoryWrapper categoryWrapper : downloadedCategories) {
            if (!categoryWrapper.isRestored())
                forRestore.add(categoryWrapper);
        }

        // With nothing to restore, no listener is added and the flag stays false.
        if (forRestore.isEmpty())
            return;

        // The flag, the list and the listener are all set before any download starts, so every
        // onFinished for these downloads finds the list filled.
        restoreInProgress = true;
        waitingForRestore = forRestore;
        DownloadAllHelper.get().addListener(new RestoreListener());

        for (CategoryWrapper categoryWrapper : waitingForRestore) {
            DownloadAllHelper.get().download(HLApplication.get(),
                    categoryWrapper.getCategoryId(),
                    categoryWrapper.getSectionId(),
                    categoryWrapper.getLang(),
                    true);
        }
    }

    /**
     * The progress callbacks only log; only onFinished changes state.
     */
    private class RestoreListener implements DownloadAllHelper.DownloadAllListener {

        @Override
        public void onAuthorsPreCacheProgress(CategoryWrapper categoryWrapper, int downloaded, int total) {
            Log.d(TAG, "onAuthorsPreCacheProgress: " + downloaded + " / " + total);
        }

        @Override
        public void onBooksPreCacheProgress(CategoryWrapper categoryWrapper, int downloaded, int total) {
            Log.d(TAG, "onBooksPreCacheProgress: " + downloaded + " / " + total);
        }

        @Override
        public void onDownloadProgress(CategoryWrapper categoryWrapper, int downloaded, int total) {
            Log.d(TAG, "onDownloadProgress: " + downloaded + " / " + total);
        }

        @Override
        public void onFinished(CategoryWrapper categoryWrapper) {
            // A finished category not in the list, such as one started from the confirm dialog,
            // leaves the list unchanged.
            CategoryWrapper restored = null;
            for (CategoryWrapper wrapper : waitingForRestore) {
                if (wrapper.getCategoryId().equalsIgnoreCase(categoryWrapper.category) &&
                        wrapper.getLang().equalsIgnoreCase(categoryWrapper.lang) &&
                        wrapper.getSectionId().equalsIgnoreCase(categoryWrapper.section)) {
                    restored = wrapper;
                    break;
                }
            }

            if (restored != null) {
                waitingForRestore.remove(restored);
                // For example, with three categories waiting, the third matching onFinished
                // empties the list and ends the restore.
                if (waitingForRestore.isEmpty()) {
                    restoreInProgress = false;
                    DownloadAllHelper.get().removeListener(this);
                }
            }
        }
    }


}
