/*
 * Drives LibraryActivity under Robolectric through its start-up jobs. One test takes the privacy
 * policy dialog through a decline, an accept and a later start. Two cover moving books from the
 * old external folder into the app's downloads, on success and in both failure cases. One follows
 * notification opens from OneSignal into the activity and the URLs it views.
 */
package com.evsanex.activities;

import static com.evsanex.AppTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evsanex.AppTestHelper;
import com.evsanex.CacheManager;
import com.evsanex.R;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.ModulesProvider;
import com.evsanex.migration.BooksMigrator;
import com.evsanex.migration.MigrationState;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** The start jobs of LibraryActivity: privacy policy, books migration, opened notifications. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * The old download folder on shared external storage that migration reads from.
     */
    private File oldFolder;

    @Before
    public void setUp() {
        // CacheManager keeps the preferences of the first test's app.
        CacheManager.storeBooksMigrationState(false);
        // Tests that need old books create this folder themselves; it is not created here.
        oldFolder = new File(Environment.getExternalStorageDirectory(), "shps_downloads");
    }

    @Test
    public void privacyPolicyShowsUntilAcceptedAndDeclineCloses() {
        // Nothing has accepted the policy yet, so the dialog shows, and declining must finish the
        // activity.
        LibraryActivity declined = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        press(declined, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());

        // Accepting keeps the activity open and stores the choice, which the third start reads, so
        // that start shows no dialog.
        LibraryActivity accepted = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        press(accepted, DialogInterface.BUTTON_POSITIVE);
        assertFalse(accepted.isFinishing());

        LibraryActivity next = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("privacyPolicy"));
    }

    @Test
    public void startMovesTheOldFolderBooksToTheDownloadsAndTheyOpen() throws Exception {
        DownloadModule module = ModulesProvider.get().forEvsaNexBook("7", "seven.epub");
        oldFolder.mkdirs();
        // The old copy is written under the name of the module's open file, so after migration the
        // module finds it as downloaded.
        Files.write(new File(oldFolder, module.getFileForOpen().getName()).toPath(), "book".getBytes());

        LibraryActivity activity = AppTestHelper.startActivity();
        // Waits up to 10 s for the success toast, running services and the main looper on each
        // pass.
        assertTrue(await(() -> activity.getString(R.string.migration_success)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(module.isDownloaded());
        assertTrue(CacheManager.isBooksMigrated());

        // Opening must give the reader a content URI with read permission granted, not a file
        // path.
        activity.openBook(null, module);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void migrationFailsMarkedDoneWithoutOldFolderAndUnmarkedOnCopyError() throws Exception {
        AtomicReference<MigrationState> state = new AtomicReference<>();
        // No old folder exists yet, so migration reports FAILED but still marks itself done.
        new BooksMigrator().startMigration(state::set);
        assertTrue(await(() -> state.get() != null && CacheManager.isBooksMigrated()));
        assertEquals(MigrationState.FAILED, state.get());

        // A broken link in the downloads where the old folder has a subfolder: the copy fails.
        CacheManager.storeBooksMigrationState(false);
        new File(oldFolder, "series").mkdirs();
        Files.write(new File(oldFolder, "series/1.epub").toPath(), "book".getBytes());
        File downloads = AppTestHelper.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The link target "missing" is relative and never created, so the link stays broken.
        Files.createSymbolicLink(new File(downloads, "series").toPath(), new File("missing").toPath());
        LibraryActivity activity = AppTestHelper.startActivity();
        assertTrue(await(() -> activity.getString(R.string.migration_failure)
                .equals(ShadowToast.getTextOfLatestToast())));
        // After a copy error the migrated flag stays false, unlike the missing-folder case above.
        assertFalse(CacheManager.isBooksMigrated());
    }

    @Test
    public void openedNotificationStartsTheLibraryWithItsUrl() throws Exception {
        // The notification's additionalData carries customURL. Opening it must start
        // LibraryActivity with that URL in the "notification" extra.
        OneSignal.openNotification(new JSONObject().put("additionalData",
                new JSONObject().put("customURL", "https://example.com/news")));
        Intent opened = shadowOf(AppTestHelper.app()).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.com/news", opened.getStringExtra("notification"));

        // Accepted up front, as startActivity does, because this activity is built from the
        // notification intent instead.
        PreferenceManager.getDefaultSharedPreferences(AppTestHelper.app()).edit()
                .putBoolean("privacy_policy_accepted", true).commit();
        ActivityController<LibraryActivity> controller =
                Robolectric.buildActivity(LibraryActivity.class, opened).setup();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.screenContainer));
        // Creating the activity from that intent must start a view of the URL.
        assertViewed("https://example.com/news");

        // Without customURL it still opens, bringing the running library to the front, and views nothing.
        OneSignal.openNotification(new JSONObject());
        Intent plain = shadowOf(AppTestHelper.app()).getNextStartedActivity();
        // The extra is present but null, which the activity must treat as nothing to view.
        assertTrue(plain.hasExtra("notification"));
        assertNull(plain.getStringExtra("notification"));
        // newIntent on the running activity replaces its intent and starts no other activity.
        controller.newIntent(plain);
        assertSame(plain, controller.get().getIntent());
        assertNull(shadowOf(AppTestHelper.app()).getNextStartedActivity());

        // Delivering the URL intent again to the running activity views the URL once more.
        controller.newIntent(opened);
        assertViewed("https://example.com/news");
    }

    private static void assertViewed(String url) {
        // Takes the next activity start recorded on the application, so it must be called once for
        // each expected view, in order.
        Intent view = shadowOf(AppTestHelper.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    private static void press(LibraryActivity activity, int button) {
        DialogFragment policy = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("privacyPolicy");
        ((AlertDialog) policy.getDialog()).getButton(button).performClick();
        // Idling lets the effects of the click, such as finishing, run before the caller asserts.
        AppTestHelper.idle();
    }
}
