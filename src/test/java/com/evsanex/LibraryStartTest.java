/*
 * Starts the app under Robolectric and checks the start path: the application managers exist, the
 * player service goes to the foreground, and the library activity's first screen fills with
 * languages fetched from the local server. The visible texts of that screen are printed for
 * inspection.
 */
package com.evsanex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.audiobook.AudioPlayerService;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: HLApplication with its managers, the player service, and LibraryActivity's first screen (printed). */
@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest {

    @Test
    public void appStartsAndShowsTheLanguagesFromTheServer() {
        HLApplication app = AppTestHelper.app();
        assertNotNull(app.getPurchaseManager());
        assertNotNull(app.getDownloadServiceHelper());

        // The first service started by the application is taken to be the player. onStartCommand
        // must run for it to post its foreground notification.
        Intent player = shadowOf(app).getNextStartedService();
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, player).create().get();
        service.onStartCommand(player, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // The server must be up before the activity starts, since the languages screen requests
        // its list at once.
        AppTestHelper.startServer();
        LibraryActivity activity = AppTestHelper.startActivity();
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.screenContainer);
        assertTrue(screen instanceof LanguagesListFragment);
        StringBuilder shown = new StringBuilder();
        assertTrue(AppTestHelper.await(() -> {
            // Cleared on each pass so the printout holds only the last snapshot, not every retry.
            shown.setLength(0);
            print(screen.getView(), shown);
            return shown.toString().contains("English");
        }));
        System.out.println("First screen:\n" + shown);
    }

    private static void print(View view, StringBuilder out) {
        // A hidden view hides its whole subtree, so recursion stops there. Non-empty texts are
        // appended depth-first in child order, one per line.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out);
            }
        }
    }
}
