/*
 * Zips the downloaded books through the menu's "Zip" item and checks the confirmation, progress
 * and completion dialogs and the archive they produce. setUp writes three book files and one
 * ".part" file into the modules root, starts the activity and adds a listener whose onProgress
 * takes a semaphore permit. Each test therefore decides how many files may be zipped before it
 * reads the dialog. tearDown removes the listener, frees the zipping and waits for it to stop,
 * because every test shares the ZipHelper.get() instance.
 */
package com.evsanex.hlscreens.zip;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.evsanex.AppTestHelper.await;
import static com.evsanex.AppTestHelper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import com.evsanex.AppTestHelper;
import com.evsanex.activities.LibraryActivity;
import com.evsanex.download.ModulesProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipFile;

/** "Zip" in the menu, with three downloaded books and a download in progress on disk. */
@RunWith(RobolectricTestRunner.class)
public class ZipTest {
    private final ZipHelper zipHelper = ZipHelper.get();
    /** Holds the zipping after each file until the test lets it go on. */
    private final Semaphore steps = new Semaphore(0);
    private final ZipHelper.ZipListener stepper = new ZipHelper.ZipListener() {
        // Each call uses one permit; with none left, the zipping blocks here until the test
        // releases more.
        public void onProgress(int zipped, int total) {
            steps.acquireUninterruptibly();
        }

        public void onFinish() {
        }
    };
    private LibraryActivity activity;
    private File zip;

    @Before
    public void setUp() throws IOException {
        File root = ModulesProvider.get().getRootDir();
        root.mkdirs();
        // Each file holds its own name as content; the ".part" file must stay out of the archive.
        for (String name : new String[] {"1_a.txt", "2_b.txt", "3_c.txt", "4_d.txt.part"}) {
            Files.write(new File(root, name).toPath(), name.getBytes());
        }
        // The archive is expected beside the root directory; it is deleted so that exists()
        // reflects only this test.
        zip = new File(root.getParentFile(), "books.zip");
        zip.delete();
        activity = AppTestHelper.startActivity();
        zipHelper.addListener(stepper);
    }

    @After
    public void tearDown() {
        zipHelper.removeListener(stepper);
        // Ten permits are more than the three files need, so a blocked run can finish before the
        // wait below.
        steps.release(10);
        await(() -> !zipHelper.isZipping());
    }

    /** Chooses "Zip" in the menu and presses a button of the question; gives the dialog shown then. */
    private AlertDialog zipFromMenu(int button) {
        // Item 3 of the menu is Zip, and the latest dialog after it must be the confirmation.
        activity.openMenu();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pack the downloaded books into one zip file?", message(confirm));
        confirm.getButton(button).performClick();
        idle();
        // After No this is still the confirmation dialog; after Yes it is the progress dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void yesZipsTheBooksShowingThePercentageThenCompletion() throws IOException {
        AlertDialog progress = zipFromMenu(BUTTON_POSITIVE);
        assertTrue(zipHelper.isZipping());
        // Two permits let two of the three files report; 2 of 3 shows as 66%, so the percentage is
        // cut off, not rounded to 67.
        steps.release(2);
        assertTrue(await(() -> message(progress).equals("Zipping: 66%")));
        steps.release();
        assertTrue(await(() -> message(progress).equals("The downloaded books are zipped")));
        assertEquals("OK", progress.getButton(BUTTON_POSITIVE).getText().toString());
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.stream().forEach(entry -> names.add(entry.getName()));
        }
        Collections.sort(names);
        assertEquals(List.of("1_a.txt", "2_b.txt", "3_c.txt"), names);

        // Reopened after the end, the dialog shows the completion at once.
        ZipProgressDialog.newInstance().show(activity.getSupportFragmentManager(), "again");
        idle();
        assertEquals("The downloaded books are zipped", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void noDoesNothing() {
        AlertDialog confirm = zipFromMenu(BUTTON_NEGATIVE);
        // After No the latest dialog is still the confirmation, now closed.
        assertFalse(confirm.isShowing());
        assertFalse(zipHelper.isZipping());
        assertFalse(zip.exists());
    }

    @Test
    public void cancelStopsTheZipping() {
        AlertDialog progress = zipFromMenu(BUTTON_POSITIVE);
        // While zipping, the positive button reads Cancel.
        assertEquals("Cancel", progress.getButton(BUTTON_POSITIVE).getText().toString());
        progress.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(progress.isShowing());
        // Of these three permits only the first file's onProgress takes one, so two remain, and no
        // archive is left behind.
        steps.release(3);
        assertTrue(await(() -> !zipHelper.isZipping()));
        assertFalse(zip.exists());
        // Only the first book was packed.
        assertEquals(2, steps.availablePermits());
    }
}
