/*
 * Taps a book on a section's screen and checks what follows. A free book is downloaded, with
 * progress and finish toasts, and then opened through a view intent. A book whose file the server
 * lacks ends in one failure toast. setUp starts the server and the download service before the
 * activity, so the tap reaches a live queue. The fixed name order matters because
 * ModulesProvider's root folder belongs to the first test of the JVM.
 */
package com.evsanex.download;

import static com.evsanex.AppTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.evsanex.AppTestHelper;
import com.evsanex.activities.LibraryActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * A tap on a book of a section's books screen, with the server stand-in. ModulesProvider keeps the
 * folder of the first test of the JVM, and FileProvider serves the running test's only: the test
 * that opens a book runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BooksScreenDownloadTest {
    private LibraryActivity activity;

    @Before
    public void setUp() {
        // The server and the download service are started before the activity, so the category
        // request and the tap's download both have somewhere to go.
        AppTestHelper.startServer();
        AppTestHelper.connectDownloadService();
        activity = AppTestHelper.startActivity();
        activity.openEvsaNexCategory("classics_en", "en");
    }

    /**
     * Waits for the section title and clicks it, then waits for the book title and clicks the
     * title's parent row, because the row takes the click and not the text view.
     */
    private void tapBook(String section, String book) {
        assertTrue(await(() -> Views.withText(activity, section) != null));
        Views.withText(activity, section).performClick();
        assertTrue(await(() -> Views.withText(activity, book) != null));
        ((View) Views.withText(activity, book).getParent()).performClick();
    }

    @Test
    public void test1_freeBookIsDownloadedWithProgressThenOpened() {
        tapBook("Novels", "Emma");
        // The finish toast can come late, so the test waits for it; the earlier progress toast is
        // then only looked up in the toasts already shown.
        assertTrue(await(() -> ShadowToast.showedToast("Download finished")));
        assertTrue(ShadowToast.showedToast("Downloading…"));
        // The file lands in the provider's root folder under the server's name for book 2, so it
        // is looked up there.
        File file = new File(ModulesProvider.get().getRootDir(), "2_en_novels_02.txt");
        assertTrue(file.isFile());
        // The view intent's data is checked only by its ending, because the folder part of the URI
        // is set by the provider.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getData().toString().endsWith("/2_en_novels_02.txt"));
    }

    @Test
    public void test2_missingFileEndsInTheFailureToastAfterTheRetries() {
        tapBook("Poems", "The Raven");
        assertTrue(await(() -> ShadowToast.showedToast("Download failed. Error ID:26_en_poems_03")));
        // Exactly two toasts are expected, the progress one and a single failure, so the retries
        // before the failure show nothing.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
