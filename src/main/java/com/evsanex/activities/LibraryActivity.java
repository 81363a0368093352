/*
 * Hosts the app's screens in one container and answers the callbacks its fragments and dialogs
 * make. On a fresh start, onCreate runs these steps in order: the privacy dialog if it was not yet
 * accepted, the books migration, the download restore, the choice of root screen, and then any
 * notification url. setRootScreen swaps the bottom screen without a back-stack entry, showScreen
 * pushes one, and closeCurrentScreen pops one or finishes when none is left. The privacy flag in
 * default shared preferences is the only state the activity writes.
 */
package com.evsanex.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.AccountFragment;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.downloadall.DownloadAllRestoreHelper;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.evsanex.hlscreens.main.favorites.FavoritesFragment;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;
import com.evsanex.hlscreens.main.library.CategoryFragment;
import com.evsanex.hlscreens.main.library.LibraryFragment;
import com.evsanex.hlscreens.main.privacypolicy.PrivacyPolicyFragment;
import com.evsanex.hlscreens.zip.ZipConfirmDialog;
import com.evsanex.migration.BooksMigrator;
import com.evsanex.migration.MigrationState;
import com.evsanex.user.PricesDb;
import com.evsanex.user.Subscription;

import java.util.List;

/**
 * The app's only activity: shows one screen at a time in screenContainer, the menu, and runs the
 * start jobs (privacy policy, books migration, restore of downloaded categories).
 */
public class LibraryActivity extends AppCompatActivity implements ToolbarActivityInterface,
        AccountFragment.Callback, HLBaseBooksFragment.Callback,
        PrivacyPolicyFragment.NoticeDialogListener, LanguagesListFragment.Callback {

    /**
     * Key of a boolean in default shared preferences; only onDialogPositiveClick sets it, and a
     * missing value reads as false, so the dialog keeps coming back until it is accepted.
     */
    private static final String PRIVACY_POLICY_ACCEPTED = "privacy_policy_accepted";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);
        // A recreated activity gets its screens and dialog back from the fragment manager.
        if (savedInstanceState != null) {
            // Returning early also keeps a rotation from starting the migration, the restore or
            // the notification url a second time.
            return;
        }

        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PRIVACY_POLICY_ACCEPTED, false)) {
            PrivacyPolicyFragment dialog = PrivacyPolicyFragment.newInstance();
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "privacyPolicy");
        }

        BooksMigrator migrator = new BooksMigrator();
        // The toast and postOnUi go through the application object, not this activity, so the
        // result can still show if the activity is gone when the migration ends.
        if (migrator.isMigrationAvailable()) {
            // The result comes on the migration thread.
            migrator.startMigration(state -> HLApplication.get().postOnUi(() ->
                    Toast.makeText(HLApplication.get(), state == MigrationState.SUCCESS
                            ? R.string.migration_success : R.string.migration_failure,
                            Toast.LENGTH_LONG).show()));
        }

        DownloadAllRestoreHelper.get().restoreIfNeeded();

        // Null means no language has been stored yet, so the languages list becomes the root;
        // onLanguageSelected later swaps it for the library of the chosen code, e.g. "en".
        String lang = LanguageManager.get().getLastStoredLang();
        setRootScreen(lang != null ? LibraryFragment.newInstance(lang)
                : LanguagesListFragment.newInstance());
        openNotificationUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification opened while the activity runs brings it to the front with its extra.
        setIntent(intent);
        openNotificationUrl(intent);
    }

    /** An opened notification's customURL, handed on by HLApplication's NotificationHandler. */
    private void openNotificationUrl(Intent intent) {
        // A missing extra gives null and nothing opens; any other string is parsed as a Uri and
        // handed to whichever app views it.
        String url = intent.getStringExtra("notification");
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * There is no back-stack entry, so the root stays until it is replaced, and closeCurrentScreen
     * finishes the activity while it is the screen showing.
     */
    private void setRootScreen(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.screenContainer, fragment)
                .commit();
    }

    public void showScreen(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.screenContainer, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void closeCurrentScreen() {
        // Example: favorites and then account pushed over the root library give a count of 2;
        // closing pops account, then favorites, and at 0 the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void openMenu() {
        // The which index follows the order of R.array.menu_items: 0 library, 1 favorites, 2
        // account, and anything past that opens the zip dialog.
        new AlertDialog.Builder(this)
                .setItems(R.array.menu_items, (dialog, which) -> {
                    switch (which) {
                        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only
                        // the root that setRootScreen placed.
                        case 0:
                            // The library is the first screen, under every other one.
                            getSupportFragmentManager().popBackStack(null,
                                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            break;
                        case 1:
                            showScreen(FavoritesFragment.withMenu());
                            break;
                        case 2:
                            showScreen(AccountFragment.newInstance());
                            break;
                        default:
                            ZipConfirmDialog.newInstance().show(getSupportFragmentManager(), "zipConfirm");
                    }
                })
                .show();
    }

    @Override
    public void openSubscriptionsScreen() {
        // names is filled index by index from subscriptions, so the which of a tapped row picks
        // the matching Subscription.
        List<Subscription> subscriptions = HLApplication.get().getPurchaseManager()
                .getSubscriptionManager().getAvailableForBuySubscriptions();
        PricesDb pricesDb = new PricesDb();
        String[] names = new String[subscriptions.size()];
        // Example: title "Monthly" with price "" gives "Monthly " and trim drops the trailing
        // space; with "1.99" it gives "Monthly 1.99".
        for (int i = 0; i < names.length; i++) {
            // The store's price, kept by SubscriptionManager; empty until the store has answered.
            names[i] = (subscriptions.get(i).getTitle() + " "
                    + pricesDb.getPrice(subscriptions.get(i).getSku())).trim();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.subscriptions_title)
                .setItems(names, (dialog, which) -> HLApplication.get().getPurchaseManager()
                        .purchaseSubscription(this, subscriptions.get(which)))
                .show();
    }

    @Override
    public void openBook(Book book, DownloadModule downloadModule) {
        // The authority must be the one the app's FileProvider is registered under, or
        // getUriForFile throws; the viewer gets a content Uri, not a file path.
        Intent intent = new Intent(Intent.ACTION_VIEW, FileProvider.getUriForFile(this,
                "com.evsanex.fileprovider", downloadModule.getFileForOpen()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles the file's type, so a toast is the only report.
            Toast.makeText(this, R.string.no_book_viewer, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void openEvsaNexCategory(String categoryId, String categoryLang) {
        showScreen(CategoryFragment.newInstance(categoryId, categoryLang));
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // apply writes in the background; only onCreate reads the flag back, on a later fresh
        // start.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(PRIVACY_POLICY_ACCEPTED, true).apply();
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Declining closes the app's only activity and leaves the flag unset, so the dialog
        // returns on the next launch.
        finish();
    }

    // The languages list as the first screen, before any language was chosen.
    @Override
    public void onLanguageSelected(Language language) {
        // setRootScreen, not showScreen, so back from the library does not return to the languages
        // list.
        setRootScreen(LibraryFragment.newInstance(language.getIsoCode()));
    }

    @Override
    public void onLanguagesLoaded(LanguagesList languagesList) {
    }

    @Override
    public void closePopup() {
        closeCurrentScreen();
    }
}
