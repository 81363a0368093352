/*
 * Drives LibraryActivity under Robolectric through its library screens: choosing a language,
 * categories, sections and their paged book lists, favourites, the header menu and recreation.
 * setUp starts the library server before each test. Tests reach screens by tapping visible texts,
 * then check the fragment in the activity's screen container or the popup fragment in that
 * screen's child popup container. The text helper waits for a visible TextView found by a
 * depth-first search of the view tree, while find looks only once, so text proves presence and a
 * null from find proves absence. openSection starts the activity with "en" stored only while the
 * activity field is still null, so any test-specific start must come before it.
 */
package com.evsanex.hlscreens.main;

import static com.evsanex.AppTestHelper.await;
import static com.evsanex.AppTestHelper.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.evsanex.AppTestHelper;
import com.evsanex.R;
import com.evsanex.activities.LibraryActivity;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.request.RequestService;
import com.evsanex.download.ModulesProvider;
import com.evsanex.fragments.AccountFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.main.favorites.FavoritesFragment;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;
import com.evsanex.hlscreens.main.library.CategoryFragment;
import com.evsanex.hlscreens.main.library.LibraryFragment;
import com.evsanex.hlscreens.main.library.SectionBooksFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** The library screens from LibraryActivity against the server stand-in's shipped library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    /**
     * Null until a test or openSection starts the activity; openSection relies on that null to
     * decide whether to start one.
     */
    private LibraryActivity activity;

    @Before
    public void setUp() {
        // Runs before each test; the test of a book with nothing to download starts the server a
        // second time, over a data directory it writes itself.
        AppTestHelper.startServer();
    }

    @Test
    public void aChosenLanguageShowsItsCategories() {
        activity = AppTestHelper.startActivity();
        // No language is stored yet, so the first screen is the language list.
        assertTrue(screen() instanceof LanguagesListFragment);
        text(screen(), "Русский").performClick();
        idle();
        // Tapping an entry stores its code as the last chosen language and replaces the list with
        // the library.
        assertEquals("ru", LanguageManager.get().getLastStoredLang());
        assertTrue(screen() instanceof LibraryFragment);
        text(screen(), "Премиум (paid)");
        text(screen(), "Классика");
        // find looks once without waiting, so this null shows that the English title is not shown
        // next to the Russian ones already found.
        assertNull(find(screen().getView(), "Classics"));
    }

    @Test
    public void theStoredLanguageIsMarkedAfterARestartAndThePopupChangesIt() {
        // Stored before the start, so the library opens directly, and the popup's check marks must
        // come from this stored value.
        LanguageManager.get().storeLastSelectedLang("ru");
        activity = AppTestHelper.startActivity();
        Fragment library = screen();
        text(library, "Классика");
        library.getView().findViewById(R.id.languageButton).performClick();
        idle();
        // The language popup is a child fragment of the library screen, not a new screen.
        Fragment popup = popup(library);
        assertTrue(((CheckedTextView) text(popup, "Русский")).isChecked());
        assertFalse(((CheckedTextView) text(popup, "English")).isChecked());

        text(popup, "English").performClick();
        // Waiting for the English title shows that the library reloaded after the choice; the
        // popup must have closed too.
        text(library, "Classics");
        assertNull(popup(library));
        assertNull(find(library.getView(), "Классика"));

        // The system Back closes the popup first, as its header's Back does.
        library.getView().findViewById(R.id.languageButton).performClick();
        idle();
        // Uses the activity's back dispatcher, as a system Back does; the asserts below require
        // that this closes only the popup, keeps the library screen and does not finish the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(popup(library));
        assertSame(library, screen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aSectionLoadsItsNextPageOnScrollToTheEnd() {
        // The section opens with "en" stored, and the first page has not arrived yet when the
        // visibility checks below run.
        Fragment section = openSection("Classics", "Novels");
        // First page asked: full screen progress.
        assertEquals(View.VISIBLE, section.getView().findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, list(section).getVisibility());
        // A page holds 10 books, so the first page brings the count to 10.
        assertTrue(await(() -> adapter(section).getItemCount() == 10));
        assertEquals(View.GONE, section.getView().findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, list(section).getVisibility());

        // Scrolling to index 9, the last row of the first page, is what requests page two.
        list(section).scrollToPosition(9);
        idle();
        // Next page asked: progress over the list, which stays.
        assertEquals(View.VISIBLE, section.getView().findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, list(section).getVisibility());
        assertTrue(await(() -> adapter(section).getItemCount() == 20));
        // Book 0 is unchanged and position 10 holds id "11", so page two was appended after the
        // first ten instead of replacing them.
        assertEquals("Pride and Prejudice", book(section, 0).getName());
        assertEquals("11", book(section, 10).getId());
        assertEquals(View.GONE, section.getView().findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aPaidBookOfAnUnboughtCategoryOpensTheCategoryScreen() {
        // Store details for the category's product: 4_990_000 is the price in millionths, 4.99,
        // matching "$4.99".
        BillingClient.addSkuDetails("category_paid_en", "$4.99", "USD", 4_990_000);
        Fragment section = openSection("Premium (paid)", "Stories");
        // openSection returns the section popup, while screen() is the category screen that hosts
        // it and shows the price and buy button.
        Fragment category = screen();
        // The store's price of the category.
        text(category, "USD4.99");
        View buy = category.getView().findViewById(R.id.buyButton);
        assertEquals(View.VISIBLE, buy.getVisibility());
        // The title's parent is the list row that takes the click.
        View row = (View) text(section, "The Tell-Tale Heart").getParent();
        // Read before the click so the download state of this same book can be checked after the
        // screen changes.
        Book paid = book(section, 0);
        row.performClick();
        idle();
        // Tapping a paid book of an unbought category opens a fresh CategoryFragment in place of
        // the old one and downloads nothing; the button below is therefore looked up again on the
        // new screen.
        assertNotSame(category, screen());
        assertTrue(screen() instanceof CategoryFragment);
        text(screen(), "Stories");
        assertFalse(ModulesProvider.get().forEvsaNexBook(paid).isDownloaded());

        // The billing stand-in answers unpaid: the buy button stays.
        buy = screen().getView().findViewById(R.id.buyButton);
        buy.performClick();
        idle();
        assertEquals(View.VISIBLE, buy.getVisibility());
    }

    @Test
    public void aTappedBookWithNothingToDownloadLeavesTheListFree() throws IOException {
        // A library of its own, in a language of its own, whose one book has an empty file.
        File data = new File(AppTestHelper.app().getFilesDir(), "server");
        // Creates the files subdirectory before blank.txt is written into it.
        new File(data, "files").mkdirs();
        // Each line is a pipe-separated record; the book record ties book 99 to category blank_xx,
        // section empty, author nobody and file blank.txt, all in language xx.
        Files.write(new File(data, "library.txt").toPath(), Arrays.asList("revision|3", "language|xx|Test",
                "category|blank_xx|xx|Blank|", "section|blank_xx|empty|Empty", "author|nobody|Nobody",
                "book|99|blank_xx|empty|nobody|Blank Book|blank.txt"));
        // A zero-length file, so the book has nothing to download.
        Files.write(new File(data, "files/blank.txt").toPath(), new byte[0]);
        // Restarted over this directory, so the server gives this library.
        AppTestHelper.startServer(data);
        activity = AppTestHelper.startActivity();
        // Opens category blank_xx in language xx directly instead of tapping through the library
        // screen.
        activity.openEvsaNexCategory("blank_xx", "xx");
        idle();
        text(screen(), "Empty").performClick();
        idle();
        Fragment section = popup(screen());
        ((View) text(section, "Blank Book").getParent()).performClick();
        idle();
        // The frame comes from the section popup, and it must stay hidden after each of the two
        // taps.
        View progress = section.getView().findViewById(R.id.progressFrame);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(await(() -> adapter(section).getItemCount() == 2)); // the book and "download all"
        // Position 1 is the download-all row after the single book; tapping it must also leave the
        // progress hidden.
        list(section).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void aLongPressedBookIsListedInFavourites() {
        LanguageManager.get().storeLastSelectedLang("en");
        activity = AppTestHelper.startActivity();
        // Item 1 of the menu is favourites; with nothing added yet, its empty view shows.
        menu(1);
        assertTrue(screen() instanceof FavoritesFragment);
        assertEquals(View.VISIBLE, screen().getView().findViewById(R.id.emptyView).getVisibility());
        // Back to the library before a section is opened from it.
        menu(0);

        Fragment section = openSection("Classics", "Poems");
        // A long press on the row, not a tap, is what adds the book and shows the toast.
        longPress((View) text(section, "Leaves of Grass").getParent());
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        screen().getView().findViewById(R.id.headerButton).performClick();
        idle();
        // A book of a paid category not bought is no favourite.
        ShadowToast.reset();
        section = openSection("Premium (paid)", "Stories");
        longPress((View) text(section, "The Tell-Tale Heart").getParent());
        // No toast after the long press on the paid book, which stays out of the favourites list
        // checked below.
        assertNull(ShadowToast.getLatestToast());
        screen().getView().findViewById(R.id.headerButton).performClick();
        idle();
        menu(1);
        text(screen(), "Leaves of Grass");
        assertNull(find(screen().getView(), "The Tell-Tale Heart"));
        // The empty view becomes INVISIBLE, not GONE, once the list holds a book.
        assertEquals(View.INVISIBLE, screen().getView().findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void theMenuReachesEachScreen() {
        LanguageManager.get().storeLastSelectedLang("en");
        activity = AppTestHelper.startActivity();
        // Menu items go by index: 0 library, 1 favourites, 2 account, 3 the zip confirmation,
        // which is added as a fragment tagged "zipConfirm" rather than placed in the screen
        // container.
        menu(1);
        assertTrue(screen() instanceof FavoritesFragment);
        menu(2);
        assertTrue(screen() instanceof AccountFragment);
        menu(0);
        assertTrue(screen() instanceof LibraryFragment);
        menu(3);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("zipConfirm").isAdded());
    }

    @Test
    public void theDownloadAllRowShowsOnTheLastPageUntilEveryBookIsDownloaded() {
        // Connected first so that the download-all row can download the books.
        AppTestHelper.connectDownloadService();
        Fragment section = openSection("Classics", "Novels");
        assertTrue(await(() -> adapter(section).getItemCount() == 10));
        // With these bounds the loop runs once, count 10: it scrolls to index 9 and waits for 20;
        // a higher bound would page on in steps of 10.
        for (int count = 10; count < 20; count += 10) {
            list(section).scrollToPosition(count - 1);
            int next = count + 10;
            assertTrue(await(() -> adapter(section).getItemCount() == next));
        }
        list(section).scrollToPosition(19);
        // 23 books and the row, which then downloads them and goes.
        assertTrue(await(() -> adapter(section).getItemCount() == 24));
        // The row at index 23 has no book behind it, so getItem gives null.
        assertNull(adapter(section).getItem(23));
        // Scrolled into view first so that findViewHolderForAdapterPosition returns a holder for
        // the row.
        list(section).scrollToPosition(23);
        idle();
        list(section).findViewHolderForAdapterPosition(23).itemView.performClick();
        // The count falls back to 23 as the row goes, and every listed book is then downloaded.
        assertTrue(await(() -> adapter(section).getItemCount() == 23));
        for (int i = 0; i < 23; i++) {
            assertTrue(ModulesProvider.get().forEvsaNexBook(book(section, i)).isDownloaded());
        }
    }

    @Test
    public void aRecreatedScreenShowsItsSavedListWithoutANewRequest() {
        // Set here because this test builds the activity with Robolectric rather than through
        // AppTestHelper.startActivity.
        PreferenceManager.getDefaultSharedPreferences(AppTestHelper.app()).edit()
                .putBoolean("privacy_policy_accepted", true).commit();
        LanguageManager.get().storeLastSelectedLang("en");
        ActivityController<LibraryActivity> controller =
                Robolectric.buildActivity(LibraryActivity.class).setup();
        activity = controller.get();
        Fragment section = openSection("Classics", "Novels");
        assertTrue(await(() -> adapter(section).getItemCount() == 10));

        // recreate keeps the controller and gives a new activity instance; the field must point to
        // it for screen() to work.
        activity = controller.recreate().get();
        idle();
        Intent started;
        // Drains every started service intent; none may target RequestService, so the restored
        // list came without a new request.
        while ((started = shadowOf(AppTestHelper.app()).getNextStartedService()) != null) {
            assertFalse(RequestService.class.getName().equals(started.getComponent().getClassName()));
        }
        // The restored section popup is looked up on the new activity's screen.
        Fragment restored = popup(screen());
        assertTrue(restored instanceof SectionBooksFragment);
        assertEquals(10, adapter(restored).getItemCount());
        text(restored, "Pride and Prejudice");
    }

    /** Library (language "en" unless one is stored) → category → section; returns the section's screen. */
    private Fragment openSection(String category, String section) {
        // Starts the activity only once per test, so a test that already started one keeps its own
        // state.
        if (activity == null) {
            LanguageManager.get().storeLastSelectedLang("en");
            activity = AppTestHelper.startActivity();
        }
        // Taps the category title on the current screen, then the section title on the category
        // screen.
        text(screen(), category).performClick();
        idle();
        text(screen(), section).performClick();
        idle();
        return popup(screen());
    }

    /**
     * Opens the menu with the current screen's header button and clicks the item at that index in
     * the latest alert dialog.
     */
    private void menu(int item) {
        screen().getView().findViewById(R.id.headerButton).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Simulates a long press by sending touch events to the row's parent, which must be the
     * RecyclerView itself.
     */
    private static void longPress(View row) {
        RecyclerView list = (RecyclerView) row.getParent();
        // getX and getY are relative to the parent, so this is the row's centre in the list's
        // space; a row at y 120 with height 80 gives y 160.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves the main looper's clock on by one second with the finger down, past the platform's
        // long-press timeout, before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Uses the same down time as the press so both events form one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * Null until the activity places a fragment in the screen container.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.screenContainer);
    }

    /**
     * Null when no popup is shown, which the tests use to assert that a popup closed.
     */
    private static Fragment popup(Fragment parent) {
        return parent.getChildFragmentManager().findFragmentById(R.id.popupContainer);
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerView);
    }

    private static LibraryAdapter adapter(Fragment fragment) {
        return (LibraryAdapter) list(fragment).getAdapter();
    }

    /**
     * The download-all row has no book, so its position gives null here.
     */
    private static Book book(Fragment fragment, int position) {
        return (Book) adapter(fragment).getItem(position);
    }

    /** Waits until the screen shows the text, and returns its view. */
    private static TextView text(Fragment fragment, String text) {
        // A one-element array lets the lambda hand the found view out; the assertion message is
        // the searched text, so a timeout names it.
        TextView[] found = new TextView[1];
        assertTrue(text, await(() -> (found[0] = find(fragment.getView(), text)) != null));
        return found[0];
    }

    private static TextView find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so hidden text counts as absent.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters of whatever CharSequence the TextView holds,
        // styled text included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Depth-first in child order; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
