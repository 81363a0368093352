/*
 * Drives the account screen of a LibraryActivity, opened from the header menu, against the app's
 * test server. Each test types into the fragment's fields, clicks its buttons, and then waits on
 * the visibility of the logged-in, logged-out or progress frames, on toasts, or on User's state.
 * It covers registration, logout, login with the fallback hash, empty fields, password reset,
 * social sign-in with a rounded picture, a failing subscription, and recreation during
 * registration. findAccount has to run again after any recreation, because the fragment instance
 * changes.
 */
package com.evsanex.fragments;

import static com.evsanex.AppTestHelper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.android.billingclient.api.BillingClient;
import com.evsanex.AppTestHelper;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.activities.LibraryActivity;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.user.PricesDb;
import com.evsanex.user.PurchaseManager;
import com.evsanex.user.Subscription;
import com.evsanex.user.User;
import com.evsanex.utils.Utils;
import com.facebook.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The account screen, opened from the library's menu, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    private ActivityController<LibraryActivity> controller;
    private AccountFragment account;

    @Before
    public void openAccountFromTheMenu() {
        AppTestHelper.startServer();
        LanguageManager.get().storeLastSelectedLang("en");
        PreferenceManager.getDefaultSharedPreferences(AppTestHelper.app()).edit()
                .putBoolean("privacy_policy_accepted", true).commit();
        controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        controller.get().findViewById(R.id.headerButton).performClick();
        // The third item of the header menu opens the account screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        findAccount();
    }

    @Test
    public void registerLogOutAndLogInThroughTheNewHashRetry() {
        type("reader@example.com", "secret");
        click(R.id.registrationButton);
        assertTrue(await(() -> shown(R.id.loggedInFrame)));
        assertEquals("reader@example.com", text(R.id.displayUserName));

        click(R.id.logoutButton);
        assertTrue(shown(R.id.loggedOutFrame));
        // Reloading the user from preferences shows that logout was saved as well as shown.
        User.get().restoreFromPrefs();
        assertFalse(User.get().isLoggedIn());

        // A wrong password: the old hash first, then once the new one, then the server's error.
        type("reader@example.com", "guess");
        click(R.id.loginButton);
        List<String> sent = new ArrayList<>();
        // Called once before the wait, so the first login request is recorded before the app can
        // send the next one.
        recordLoginPassword(sent);
        assertTrue(await(() -> recordLoginPassword(sent) && ShadowToast.getTextOfLatestToast() != null));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        // The old hash goes first and the new hash once, both of the wrong password.
        assertArrayEquals(new String[] {Utils.oldMd5("guess"), Utils.md5("guess")}, sent.toArray());
        assertTrue(shown(R.id.loggedOutFrame));

        type("reader@example.com", "secret");
        click(R.id.loginButton);
        assertTrue(await(() -> shown(R.id.loggedInFrame)));
        assertEquals("reader@example.com", User.get().getIdentityValue());
    }

    @Test
    public void emptyFieldsDoNothingAndAnUnknownEmailGetsTheServersError() {
        AppTestHelper.runServices();
        click(R.id.loginButton);
        click(R.id.registrationButton);
        // With empty fields, neither button starts the request service or shows progress.
        assertNull(shadowOf(AppTestHelper.app()).peekNextStartedService());
        assertFalse(shown(R.id.progressFrame));

        click(R.id.forgotPasswordLink);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("nobody@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "unknown user".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void facebookSignInLogsInOnlyWithASignedInProfile() throws Exception {
        AppTestHelper.runServices();
        click(R.id.viaFacebookButton);
        // The click with no profile set is idled through, so any sign-in it started would already
        // be visible.
        AppTestHelper.idle();
        assertFalse(User.get().isLoggedIn());
        assertNull(shadowOf(AppTestHelper.app()).peekNextStartedService());

        // The picture goes to the app's Picasso (HLApplication.picasso()).
        File png = new File(AppTestHelper.app().getCacheDir(), "fay.png");
        // A real 4x4 PNG in the cache gives the profile a file URI that Picasso can decode.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        String picture = Uri.fromFile(png).toString();
        Profile.setCurrentProfile(new Profile("fb-7", "Fay Reader", "fay@example.com", picture));
        click(R.id.viaFacebookButton);
        assertTrue(await(() -> shown(R.id.loggedInFrame)));
        assertTrue(shown(R.id.facebookContainer));
        assertEquals("Fay Reader", text(R.id.facebookName));
        assertEquals("fb-7", User.get().getIdentityValue());
        assertEquals(picture, User.get().getPicture());
        // Shown round, also when a garbage collection comes during the load.
        assertTrue(await(() -> {
            // The collection is forced on every poll while the image load is in flight.
            System.gc();
            // Picasso's dispatcher hands finished loads on in batches, 200 ms apart on the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ((ImageView) account.findViewById(R.id.facebookIcon)).getDrawable() instanceof RoundedBitmapDrawable;
        }));
    }

    @Test
    public void subscriptionChosenFromTheRowEndsUnpaid() {
        User.get().onLogin("username", "reader@example.com", "reader@example.com", null);
        // Pausing and resuming makes the fragment redraw for the user just logged in, who has no
        // subscription.
        controller.pause().resume();
        assertTrue(shown(R.id.makeSubscription));
        assertFalse(shown(R.id.subscriptionLabel));

        new PricesDb().storePrice("subscription_month", "$4.99", "USD", 4_990_000);
        // Prices are in micros, so 4,990,000 becomes 4.99, shown as "USD 4.99" in the month row,
        // while the year row, which has no stored price, shows no price.
        BillingClient.addSkuDetails("subscription_month", "$4.99", "USD", 4_990_000);
        List<Object> failed = new ArrayList<>();
        PurchaseManager purchases = HLApplication.get().getPurchaseManager();
        // A dynamic proxy implements every listener method: it keeps only the argument of
        // subscriptionFailed and returns null from each call.
        purchases.addListener((PurchaseManager.StatusListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PurchaseManager.StatusListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("subscriptionFailed")) {
                        failed.add(args[0]);
                    }
                    return null;
                }));

        click(R.id.makeSubscription);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("One month USD 4.99", dialog.getItems()[0].toString());
        assertEquals("One year", dialog.getItems()[1].toString());
        dialog.clickOnItem(0);
        assertTrue(await(() -> !failed.isEmpty()));
        assertEquals("subscription_month", ((Subscription) failed.get(0)).getSku());
        assertFalse(purchases.getSubscriptionManager().hasSubscription());
    }

    @Test
    public void identityFieldsSurviveARecreationDuringRegistration() {
        type("keeper@example.com", "secret");
        click(R.id.registrationButton);
        controller.recreate();
        // After recreation the old fragment is gone, so the new one is looked up, and it must
        // still show progress for the registration in flight.
        findAccount();
        assertTrue(shown(R.id.progressFrame));
        assertTrue(await(() -> shown(R.id.loggedInFrame)));
        assertEquals("keeper@example.com", User.get().getIdentityValue());
        assertEquals("keeper@example.com", User.get().getDisplayName());
    }

    private void findAccount() {
        // Idling first lets pending fragment transactions commit, so the fragment is in the screen
        // container.
        AppTestHelper.idle();
        account = (AccountFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.screenContainer);
    }

    /** Adds the password of a login request waiting for the request service; always true. */
    private static boolean recordLoginPassword(List<String> sent) {
        // Peeking leaves the intent queued, so the same request is seen again on the next poll;
        // the check below stops it being recorded twice.
        Intent next = shadowOf(AppTestHelper.app()).peekNextStartedService();
        if (next != null && next.getStringExtra("url").endsWith("/login")) {
            // The body is form encoded, so a "?" is put in front and it is parsed as a URI query;
            // "email=x&password=y" gives "y".
            String password = Uri.parse("?" + next.getStringExtra("body")).getQueryParameter("password");
            // A password is added only when it differs from the last one recorded, so each new
            // request adds one entry.
            if (sent.isEmpty() || !sent.get(sent.size() - 1).equals(password)) {
                sent.add(password);
            }
        }
        return true;
    }

    private void type(String email, String password) {
        ((EditText) account.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) account.findViewById(R.id.passwordText)).setText(password);
    }

    private void click(int id) {
        account.findViewById(id).performClick();
    }

    private boolean shown(int id) {
        return account.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }
}
