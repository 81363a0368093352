/*
 * Opens a category screen from the test server and runs "download all" on one section through its
 * confirmation and progress dialogs. Progress, cancelling, a paid section, and restore after a run
 * stopped at the authors are covered. State is read from the shared DownloadAllHelper:
 * isDownloading, and the records of downloaded categories. The private restore flag is read by
 * reflection. Files are checked in ModulesProvider's root folder under the server's names.
 */
package com.evsanex.hlscreens.downloadall;

import static com.evsanex.AppTestHelper.await;
import static com.evsanex.AppTestHelper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.evsanex.AppTestHelper;
import com.evsanex.R;
import com.evsanex.activities.LibraryActivity;
import com.evsanex.download.ModulesProvider;
import com.evsanex.download.Views;
import com.evsanex.hlscreens.downloadall.DownloadAllHelper.CategoryWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** "Download all" of a section, from the category screen, with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAllTest {
    /**
     * The shared helper outlives a single activity, so the restore test can read a run started
     * before the activity exists.
     */
    private final DownloadAllHelper helper = DownloadAllHelper.get();
    private LibraryActivity activity;

    private Fragment openCategory() {
        return openCategory("classics_en", "Poems");
    }

    /**
     * The server and the download service are started before the activity, and the test waits for
     * the section's title so the screen has loaded.
     */
    private Fragment openCategory(String id, String section) {
        AppTestHelper.startServer();
        AppTestHelper.connectDownloadService();
        activity = AppTestHelper.startActivity();
        activity.openEvsaNexCategory(id, "en");
        assertTrue(await(() -> Views.withText(activity, section) != null));
        return activity.getSupportFragmentManager().findFragmentById(R.id.screenContainer);
    }

    private View downloadAllButton(String section) {
        // The button is found in the parent of the section's title, the row that holds both.
        return ((View) Views.withText(activity, section).getParent()).findViewById(R.id.downloadAllButton);
    }

    /** Presses the section's "download all", then a button of the confirmation; gives the next dialog. */
    private AlertDialog downloadAll(String section, int button) {
        // Each click is followed by idle so the dialog is created and shown before getLatestDialog
        // reads it.
        downloadAllButton(section).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Download every book of this section?", message(confirm));
        confirm.getButton(button).performClick();
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static boolean onDisk(String file) {
        return new File(ModulesProvider.get().getRootDir(), file).isFile();
    }

    @Test
    public void okDownloadsTheSectionWithMovingProgress() {
        openCategory();
        AlertDialog progress = downloadAll("Novels", DialogInterface.BUTTON_POSITIVE);
        List<Integer> percents = new ArrayList<>();
        assertTrue(await(() -> {
            String text = message(progress);
            // Non-digits are stripped, so "Downloading: 42%" gives 42; any other message gives -1
            // and is skipped.
            int percent = text.startsWith("Downloading: ") ? Integer.parseInt(text.replaceAll("\\D", "")) : -1;
            if (percent >= 0 && !percents.contains(percent)) {
                percents.add(percent);
            }
            return text.equals("All books are downloaded");
        }));
        // More than two distinct values, in ascending order, means progress moved up steadily and
        // did not jump straight to done.
        assertTrue(percents.toString(), percents.size() > 2);
        assertEquals(percents.toString(), percents.stream().sorted().collect(java.util.stream.Collectors.toList()), percents);
        for (int i = 1; i <= 23; i++) {
            // Book i of the novels is named with i and a two-digit i, for example
            // "5_en_novels_05.txt".
            assertTrue(onDisk(String.format("%d_en_novels_%02d.txt", i, i)));
        }
        assertTrue(helper.getDownloadAllDb().getDownloadedCategories().get(0).isRestored());
    }

    @Test
    public void aPaidCategoryOffersItOnlyOnceBought() {
        Fragment category = openCategory("premium_en", "Stories");
        // The paid section hides its button until the purchase goes through.
        assertEquals(View.GONE, downloadAllButton("Stories").getVisibility());
        BillingClient.addSkuDetails("category_paid_en", "$4.99", "USD", 4_990_000);
        BillingClient.allowNextPurchase("", false);
        category.getView().findViewById(R.id.buyButton).performClick();
        assertTrue(await(() -> downloadAllButton("Stories").getVisibility() == View.VISIBLE));
    }

    @Test
    public void cancelOnTheConfirmationStartsNothing() {
        openCategory();
        downloadAllButton("Poems").performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Back does not close the confirmation: it stays showing until a button is pressed.
        confirm.onBackPressed(); // only its buttons close it
        idle();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(confirm.isShowing());
        assertFalse(helper.isDownloading("classics_en", "poems", "en"));
        assertTrue(helper.getDownloadAllDb().getDownloadedCategories().isEmpty());
    }

    @Test
    public void cancelDuringTheRunStopsIt() {
        openCategory();
        AlertDialog progress = downloadAll("Poems", DialogInterface.BUTTON_POSITIVE);
        assertTrue(helper.isDownloading("classics_en", "poems", "en"));
        // The positive button of the progress dialog stops the run that is in progress.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(helper.isDownloading("classics_en", "poems", "en"));
        assertTrue(helper.getDownloadAllDb().getDownloadedCategories().isEmpty());
        // Time for the rest of the run's requests: none of its books is fetched.
        long end = System.currentTimeMillis() + 1500;
        // The await result is ignored here; it only lets 1.5 seconds pass so that requests still
        // in flight could end.
        await(() -> System.currentTimeMillis() > end);
        assertFalse(progress.isShowing());
        assertFalse(onDisk("24_en_poems_01.txt"));
    }

    @Test
    public void interruptedRunIsDownloadedAgainAtTheNextStart() {
        // The server is down: the run ends at the authors and its record stays unrestored.
        AppTestHelper.startServer().stop();
        helper.download(AppTestHelper.app(), "classics_ru", "novels", "ru", false);
        assertTrue(await(() -> !helper.isDownloading("classics_ru", "novels", "ru")));

        AppTestHelper.startServer();
        AppTestHelper.startActivity();
        // Starting the activity resumes the unrestored run.
        assertTrue(helper.isDownloading("classics_ru", "novels", "ru"));
        // A run the user starts meanwhile ends without ending the restore.
        helper.download(AppTestHelper.app(), "classics_ru", "none", "ru", false);
        assertTrue(await(() -> !helper.isDownloading("classics_ru", "none", "ru")));
        assertTrue(restoreInProgress());

        // Only once the download service is connected can the restore fetch its books and set the
        // flag back to false.
        AppTestHelper.connectDownloadService();
        assertTrue(await(() -> !restoreInProgress()));
        assertTrue(onDisk("29_ru_novels_01.txt") && onDisk("30_ru_novels_02.txt") && onDisk("31_ru_novels_03.txt"));
        for (CategoryWrapper category : helper.getDownloadAllDb().getDownloadedCategories()) {
            assertTrue(category.isRestored());
        }
    }

    private static boolean restoreInProgress() {
        try {
            // The flag is private, so it is read by reflection from the helper's single instance.
            Field field = DownloadAllRestoreHelper.class.getDeclaredField("restoreInProgress");
            field.setAccessible(true);
            return field.getBoolean(DownloadAllRestoreHelper.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void dialogReopenedAfterTheRunShowsCompletionAndWeighsTheStages() throws Exception {
        Fragment category = openCategory();
        // A record built with true makes the dialog open showing completion and an "OK" button.
        DownloadAllDialog dialog = DownloadAllDialog.newInstance(new CategoryWrapper("classics_en", "poems", "en", true));
        dialog.show(category.getChildFragmentManager(), "progress");
        idle();
        AlertDialog shown = (AlertDialog) dialog.getDialog();
        assertEquals("All books are downloaded", message(shown));
        assertEquals("OK", shown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        Field field = DownloadAllDialog.class.getDeclaredField("listener");
        field.setAccessible(true);
        DownloadAllHelper.DownloadAllListener listener = (DownloadAllHelper.DownloadAllListener) field.get(dialog);
        // Calls straight into the dialog's private listener show how stages are weighted: authors
        // 1 of 1 gives 1%, books 10 of 20 gives 25%, download 30 of 60 gives 75%.
        listener.onAuthorsPreCacheProgress(null, 1, 1);
        idle();
        assertEquals("Downloading: 1%", message(shown));
        listener.onBooksPreCacheProgress(null, 10, 20);
        idle();
        assertEquals("Downloading: 25%", message(shown));
        listener.onDownloadProgress(null, 30, 60);
        idle();
        assertEquals("Downloading: 75%", message(shown));
    }
}
