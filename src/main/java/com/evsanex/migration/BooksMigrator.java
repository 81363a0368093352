package com.evsanex.migration;

import android.os.Build;
import android.os.Environment;

import com.evsanex.CacheManager;
import com.evsanex.HLApplication;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Copies books from the legacy shared-storage folder into the app-specific downloads directory.
 * The migrated flag is kept in CacheManager.
 */
public class BooksMigrator {
    // old folder on shared external storage that books are migrated from
    private static final String OLD_FOLDER_NAME = "shps_downloads";

    // method that determines whether we have actual
    // old folder to migrate files from
    public boolean isMigrationAvailable() {
        boolean result = false;
        try {
            // file path of old folder
            File oldBooksFolder = new File(Environment.getExternalStorageDirectory(), OLD_FOLDER_NAME);
            // if version of Android is less than 10, we don't do migration. if
            // there is no old folder with books, no migration. If migration is complete,
            // no migration
            if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                            // if there is old folder
                            oldBooksFolder.exists() &&
                            // if we can read it
                            oldBooksFolder.canRead() &&
                            // if it hasn't been considered migrated previously
                            !CacheManager.isBooksMigrated()
            ) {
                // migration is possible
                result = true;
            }
        } catch (Throwable err) {
            // in case anything went wrong, do not migrate
            result = false;
        }

        return result;
    }

    /**
     * Does not check isMigrationAvailable itself; callers are expected to do so first. The old
     * folder is left in place after copying.
     */
    public void startMigration(MigrationCallback migrationCallback) {
        // thread where we are going to copy folder
        Thread thread = new Thread(() -> {
            // old folder we are copying files from
            File oldBooksPath = new File(Environment.getExternalStorageDirectory(), OLD_FOLDER_NAME);
            // migrated folder we are copying files to
            File appSpecificExternalDir = HLApplication
                    .get()
                    .getApplicationContext()
                    .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            if (!oldBooksPath.exists()) {
                // if old folder with books doesn't exist,
                // report failure to migrate and mark migration as complete so we don't try again
                migrationCallback.onComplete(MigrationState.FAILED);
                CacheManager.storeBooksMigrationState(true);
                return;
            }

            // if we dont have indicated folder to copy books to
            if (!appSpecificExternalDir.exists()) {
                //  try to create it!
                boolean isDirectoryCreated = appSpecificExternalDir.mkdirs();
                // The migrated flag is not stored on this path, so isMigrationAvailable can still
                // offer a later retry.
                if (!isDirectoryCreated) {
                    // if we can't create folder to copy books to, report failure to migrate
                    migrationCallback.onComplete(MigrationState.FAILED);
                    return;
                }
            }

            // state of migration result
            MigrationState migrationState;
            try {
                // Copies into the target even if it already holds files. Files with the same name
                // are overwritten and others are kept.
                FileUtils.copyDirectory(oldBooksPath, appSpecificExternalDir);
                migrationState = MigrationState.SUCCESS;
                // The flag is set only after the whole copy succeeds. On IOException it stays
                // unset and migration is offered again, and files copied before the error remain.
                CacheManager.storeBooksMigrationState(true);
            } catch (IOException ex) {
                // if anything went wrong while copying, report failure to migrate
                migrationState = MigrationState.FAILED;
            }
            // Called on the worker thread, so a callback that updates UI must post to the main
            // thread itself.
            migrationCallback.onComplete(migrationState);
        });
        // start migration
        thread.start();
    }
}
