/*
 * Account screen that signs a user in or registers them, by email and password or through
 * Facebook, and then shows their profile and subscription state. Click handlers and the Facebook
 * callbacks store the pending identity in fields and start requests under numbered codes. Response
 * listeners registered in onCreate handle the results. On success they pass the stored identity to
 * User.onLogin, and every path except password restore ends in checkUiState, which rebuilds
 * visibility from User and the subscription manager. The identity fields survive recreation
 * through the saved-instance Bundle, and a running Facebook lookup is found again by its fragment
 * tag.
 */
package com.evsanex.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.CredentialsManager;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.login.AuthResponse;
import com.evsanex.user.SubscriptionManager;
import com.evsanex.user.User;
import com.evsanex.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Arrays;

/**
 * The hosting activity must implement Callback, which onAttach enforces, so the subscribe button
 * can ask it to open the subscriptions screen.
 */
public class AccountFragment extends ToolbarFragment {

    public interface Callback {
        void openSubscriptionsScreen();
    }

    public static class Builder extends ToolbarFragment.Builder<AccountFragment> {

        @Override
        protected AccountFragment createFragment() {
            return new AccountFragment();
        }
    }


    public static AccountFragment newInstance() {
        return new AccountFragment.Builder()
                .withMenu()
                .build();
    }

    public static final String PICTURE = "picture";

    /**
     * Request codes pair each runRequest call with the listener registered under the same code in
     * onCreate.
     */
    private static final int REGISTRATION_REQUEST = 1;
    private static final int LOGIN_REQUEST = 2;
    private static final int PASS_RESTORE_REQUEST = 3;
    private static final int NEW_LOGIN_REQUEST = 4;

    private static final String IDENTITY_TYPE = "identityType";
    private static final String IDENTITY_VALUE = "identityValue";
    private static final String DISPLAY_NAME = "displayName";

    private static final String SUCCESS = "success";

    public static final String LOG_TAG = "AccountFragment";


    /**
     * Identity of the login or registration in flight, set just before a request starts and handed
     * to User.onLogin only when the response reports success.
     */
    private String identityType;
    private String identityValue;
    private String displayName;
    private String picture;

    private EditText emailEditText;
    private EditText passwordEditText;

    private View facebookContainer;
    private View simpleLoginContainer;

    private ImageView facebookIcon;
    // Picasso holds its targets weakly: the fragment keeps the picture's until it is loaded.
    private Target pictureTarget;
    private TextView facebookName;
    private EditText displayNameTextView;

    private View loginText;

    private View progressFrame;
    private View loggedInFrame;
    private View loggedOutFrame;

    private View subscriptionLabel;
    private TextView subscriptionValue;
    private View makeSubscription;
    private Callback callback;

    private User user = User.get();
    private SubscriptionManager subscriptionManager;

    /**
     * Fails fast with a descriptive ClassCastException when the host lacks Callback, rather than
     * failing later on the subscribe click.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (Activity) context;
        try {
            callback = (Callback) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AccountFragment.Callback");
        }
    }

    /**
     * Uses loggedInFrame's window token, so this relies on onViewCreated having run.
     */
    @Override
    public void onPause() {
        super.onPause();

        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(loggedInFrame.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        subscriptionManager = HLApplication.get().getPurchaseManager().getSubscriptionManager();

        // Restores the pending identity so that a response arriving after recreation still logs in
        // with the right values.
        if (savedInstanceState != null) {
            identityType = savedInstanceState.getString(IDENTITY_TYPE);
            identityValue = savedInstanceState.getString(IDENTITY_VALUE);
            displayName = savedInstanceState.getString(DISPLAY_NAME);
            picture = savedInstanceState.getString(PICTURE);
        }

        // Registering in onCreate, before any request starts, ties each request code to its
        // listener.
        registerListener(REGISTRATION_REQUEST, AuthResponse.class, registrationResponseListener);
        registerListener(LOGIN_REQUEST, AuthResponse.class, loginResponseListener);
        registerListener(PASS_RESTORE_REQUEST, AuthResponse.class, passRestoreResponseListener);
        registerListener(NEW_LOGIN_REQUEST, AuthResponse.class, newLoginResponseListener);

        // Looks up by the same tag facebookCallback uses when it adds the fragment. This re-points
        // a surviving Facebook lookup at this new instance, so its result is not lost after a
        // configuration change.
        facebookRequestFragment = (FacebookRequestFragment) getFragmentManager().findFragmentByTag(FacebookRequestFragment.class.getSimpleName());
        if (facebookRequestFragment != null) {
            facebookRequestFragment.setCallback(facebookFragmentCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes touches so they do not fall through to views behind this screen.
        findViewById(R.id.settingsBackground).setOnTouchListener((v, e) -> true);
        View closeBtn = findViewById(R.id.settingsCloseBtn);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(closeClickListener);
        }

        loggedInFrame = findViewById(R.id.loggedInFrame);
        loggedOutFrame = findViewById(R.id.loggedOutFrame);
        progressFrame = findViewById(R.id.progressFrame);

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        displayNameTextView = (EditText) findViewById(R.id.displayUserName);
        passwordEditText = (EditText) findViewById(R.id.passwordText);
        View forgotPasswordLink = findViewById(R.id.forgotPasswordLink);
        loginText = findViewById(R.id.loginScreenText);

        forgotPasswordLink.setOnClickListener(forgotPasswordLinkOnClickListener);

        subscriptionLabel = findViewById(R.id.subscriptionLabel);
        subscriptionValue = (TextView) findViewById(R.id.subscriptionValue);
        makeSubscription = findViewById(R.id.makeSubscription);

        facebookContainer = findViewById(R.id.facebookContainer);
        simpleLoginContainer = findViewById(R.id.simpleLoginContainer);
        facebookName = (TextView) findViewById(R.id.facebookName);
        facebookIcon = (ImageView) findViewById(R.id.facebookIcon);

        findViewById(R.id.registrationButton).setOnClickListener(registrationOnClickListener);
        findViewById(R.id.loginButton).setOnClickListener(loginOnClickListener);
        findViewById(R.id.logoutButton).setOnClickListener(logoutOnClickListener);

        makeSubscription.setOnClickListener(v -> callback.openSubscriptionsScreen());

        // Asks Facebook for the email permission, and setFragment routes the login activity's
        // result to this fragment's onActivityResult.
        LoginButton loginButton = view.findViewById(R.id.viaFacebookButton);
        loginButton.setReadPermissions(Arrays.asList("email"));
        loginButton.setFragment(this);
        loginButton.registerCallback(HLApplication.get().getCallbackManager(), facebookCallback);

        // The overlay swallows all touches, so the form cannot be edited or resubmitted while a
        // request is shown as running.
        progressFrame.setOnTouchListener((v, e) -> true);

        setTitle(getString(R.string.account));
    }

    /**
     * Refreshing on resume picks up requests that finished or logins that changed while the
     * fragment was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkUiState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // All four values are written only once a login attempt has begun. Before that, nothing is
        // saved and onCreate leaves the fields null.
        if (identityType != null) {
            outState.putString(IDENTITY_TYPE, identityType);
            outState.putString(IDENTITY_VALUE, identityValue);
            outState.putString(DISPLAY_NAME, displayName);
            outState.putString(PICTURE, picture);
        }
    }

    /**
     * Hands the result to the shared Facebook CallbackManager first. That is what fires
     * facebookCallback after the Facebook login activity returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        HLApplication.get().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Recomputes the whole screen from current state, so it can be called after any event. While
     * any tracked request runs, only the progress overlay is changed.
     */
    private void checkUiState() {

        // Password restore is not in this check, so it runs without the overlay and its listener
        // does not refresh the UI.
        if (isProcessing(REGISTRATION_REQUEST) || isProcessing(LOGIN_REQUEST) || isProcessing(NEW_LOGIN_REQUEST)
                    || (facebookRequestFragment != null && facebookRequestFragment.isProcessing())) {
            progressFrame.setVisibility(View.VISIBLE);
        } else {
            progressFrame.setVisibility(View.GONE);

            // Logged out shows the form, login text and divider. Logged in shows the profile frame
            // instead.
            int loggedOutVisibility = user.isLoggedIn() ? View.GONE : View.VISIBLE;
            int loggedInVisibility = user.isLoggedIn() ? View.VISIBLE : View.GONE;

            loggedOutFrame.setVisibility(loggedOutVisibility);
            loggedInFrame.setVisibility(loggedInVisibility);

            loginText.setVisibility(loggedOutVisibility);
            findViewById(R.id.loginScreenDivider).setVisibility(loggedOutVisibility);

            if (user.isLoggedIn()) {
                displayNameTextView.setText(user.getDisplayName());

                // Subscription views by case: enabled with a subscription shows its title; enabled
                // without one shows only the subscribe button; disabled hides all three.
                boolean subscriptionsEnabled = subscriptionManager.subscriptionsEnabled();
                boolean hasSubscription = subscriptionManager.hasSubscription();
                subscriptionLabel.setVisibility(subscriptionsEnabled && hasSubscription ? View.VISIBLE : View.GONE);
                subscriptionValue.setVisibility(subscriptionsEnabled && hasSubscription ? View.VISIBLE : View.GONE);
                makeSubscription.setVisibility(subscriptionsEnabled && !hasSubscription ? View.VISIBLE : View.GONE);
                if (subscriptionsEnabled && hasSubscription) {
                    subscriptionValue.setText(subscriptionManager.getOwnedSubscription().getTitle());
                }

                // Compared case-insensitively against the identity type that
                // facebookFragmentCallback stores, so Facebook accounts get the name and avatar
                // block instead of the plain login block.
                if ("facebook_id".equalsIgnoreCase(user.getIdentityType())) {
                    facebookContainer.setVisibility(View.VISIBLE);
                    simpleLoginContainer.setVisibility(View.GONE);

                    facebookName.setText(user.getDisplayName());
                    if (user.getPicture() != null) {
                        // A fresh Target per refresh replaces the previous one in the field. The
                        // loaded bitmap is drawn as a circle, and load failures leave the icon
                        // unchanged.
                        pictureTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                drawable.setCircular(true);
                                facebookIcon.setImageDrawable(drawable);
                            }

                            @Override
                            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        };
                        HLApplication.picasso().load(user.getPicture()).into(pictureTarget);
                    }
                } else {
                    facebookContainer.setVisibility(View.GONE);
                    simpleLoginContainer.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Handles registration for both email and Facebook sign-ups, because facebookFragmentCallback
     * also sends REGISTRATION_REQUEST.
     */
    private final RetainableResultReceiver.Listener<AuthResponse> registrationResponseListener = new RetainableResultReceiver.Listener<AuthResponse>() {
        @Override
        public void onSuccess(Bundle extras, AuthResponse response) {
            String result = response.getResult();
            // Success is matched case-insensitively. A result that is neither success nor carries
            // an error logs nobody in and shows nothing, though checkUiState still hides the
            // overlay.
            if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
                storeLogin();
            } else if (!TextUtils.isEmpty(response.getError())) {
                showError(response.getError());
            }
            checkUiState();
        }

        @Override
        public void onError(Bundle extras, String error) {
            baseErrorHandler(error);
        }
    };

    /**
     * The first login attempt uses the oldMd5 hash. Any non-empty error triggers one retry under
     * NEW_LOGIN_REQUEST, whose listener reports errors instead of retrying again, so there is no
     * loop.
     */
    private final RetainableResultReceiver.Listener<AuthResponse> loginResponseListener = new RetainableResultReceiver.Listener<AuthResponse>() {
        @Override
        public void onSuccess(Bundle extras, AuthResponse response) {
            String result = response.getResult();
            if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
                storeLogin();
            } else if (!TextUtils.isEmpty(response.getError())) {
                // Retry the login with the newer password hash
                String email = emailEditText.getText().toString();
                String password = Utils.md5(passwordEditText.getText().toString());

                identityType = "username";
                identityValue = email;
                displayName = email;

                Intent i = RequestBuilder.getLoginIntent(getActivity(), new CredentialsManager.DefaultCredentialsManager(user.getTempUserName(), email, password));
                runRequest(NEW_LOGIN_REQUEST, AuthResponse.class, i);
            }

            // Called after queuing the retry, so the overlay stays up because NEW_LOGIN_REQUEST is
            // now processing.
            checkUiState();
        }

        @Override
        public void onError(Bundle extras, String error) {
            baseErrorHandler(error);
        }
    };

    private final RetainableResultReceiver.Listener<AuthResponse> newLoginResponseListener = new RetainableResultReceiver.Listener<AuthResponse>() {
        @Override
        public void onSuccess(Bundle extras, AuthResponse response) {
            String result = response.getResult();
            if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
                storeLogin();
            } else if (!TextUtils.isEmpty(response.getError())) {
                showError(response.getError());
            }
            checkUiState();
        }

        @Override
        public void onError(Bundle extras, String error) {
            baseErrorHandler(error);
        }
    };

    /**
     * Errors appear as a short toast and the response is logged. The UI is not refreshed, because
     * no overlay was shown for this request.
     */
    private final RetainableResultReceiver.Listener<AuthResponse> passRestoreResponseListener = new RetainableResultReceiver.Listener<AuthResponse>() {
        @Override
        public void onSuccess(Bundle extras, AuthResponse response) {
            String result = response.getResult();
            if (!TextUtils.isEmpty(result) && SUCCESS.equalsIgnoreCase(result)) {
                // nothing is shown on success
            } else if (!TextUtils.isEmpty(response.getError())) {
                Toast.makeText(getActivity(), response.getError(), Toast.LENGTH_SHORT).show();
            }
            Log.d(LOG_TAG, "pass restore response: " + response.toString());
        }

        @Override
        public void onError(Bundle extras, String error) {
            baseErrorHandler(error);
        }
    };

    /**
     * Registration hashes with Utils.md5 directly, while login first tries oldMd5; see
     * loginResponseListener.
     */
    private View.OnClickListener registrationOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both fields must be non-empty, otherwise the click does nothing and no message is
            // shown.
            if (!validateCredentials()) {
                return;
            }

            String email = emailEditText.getText().toString();
            String password = Utils.md5(passwordEditText.getText().toString());

            identityType = "username";
            identityValue = email;
            displayName = email;

            Intent i = RequestBuilder.getRegistrationIntent(getActivity(), new CredentialsManager.DefaultCredentialsManager(user.getTempUserName(), email, password));
            runRequest(REGISTRATION_REQUEST, AuthResponse.class, i);
            // Refreshes right after queuing, so the overlay appears while the request runs, then
            // hides the keyboard.
            checkUiState();
            hideKeyboard();
        }
    };

    private View.OnClickListener loginOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!validateCredentials()) {
                return;
            }

            String email = emailEditText.getText().toString();
            String password = Utils.oldMd5(passwordEditText.getText().toString());

            identityType = "username";
            identityValue = email;
            displayName = email;

            Intent i = RequestBuilder.getLoginIntent(getActivity(), new CredentialsManager.DefaultCredentialsManager(user.getTempUserName(), email, password));
            runRequest(LOGIN_REQUEST, AuthResponse.class, i);
            checkUiState();
            hideKeyboard();
        }
    };

    /**
     * The dialog has its own local EditText, which shadows the field, so the restore address is
     * separate from the login form. It is sent without validation, even when empty.
     */
    private final View.OnClickListener forgotPasswordLinkOnClickListener = v -> {
        final EditText emailEditText = new EditText(getActivity());
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(getString(R.string.user_pass_restore_title));
        dialog.setMessage(getString(R.string.user_pass_restore_message));
        dialog.setView(emailEditText);

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.user_pass_restore_send), (d, which) -> {
            Intent i = RequestBuilder.getPasswordRestoreIntent(getActivity(), emailEditText.getText().toString());
            runRequest(PASS_RESTORE_REQUEST, AuthResponse.class, i);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.user_pass_restore_cancel), (d,which) -> {});
        dialog.show();
    };

    /**
     * Clears both the app's user state and the Facebook SDK session, so the next Facebook button
     * press starts a fresh login.
     */
    private View.OnClickListener logoutOnClickListener = v -> {
        user.onLogout();
        LoginManager.getInstance().logOut();
        checkUiState();
    };

    /**
     * Closes the screen by popping the back stack at once.
     */
    private View.OnClickListener closeClickListener = v -> getFragmentManager().popBackStackImmediate();

    /**
     * Headless fragment that fetches the Facebook profile after login. It is looked up by tag in
     * onCreate so it can be reattached.
     */
    private FacebookRequestFragment facebookRequestFragment;
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        // A Facebook login only yields a token. The profile is fetched by a fragment added without
        // a container under its class-name tag, which onCreate later searches for.
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(LOG_TAG, "facebookCallback success");
            facebookRequestFragment = new FacebookRequestFragment();
            facebookRequestFragment.setCallback(facebookFragmentCallback);

            getFragmentManager().beginTransaction().add(facebookRequestFragment, FacebookRequestFragment.class.getSimpleName()).commit();

            checkUiState();
        }

        @Override
        public void onCancel() {

        }

        // Shown as a long toast. Cancelling does nothing and leaves the form as it was.
        @Override
        public void onError(FacebookException error) {
            Log.d(LOG_TAG, "Facebook Callback Exception: " + error.getMessage());
            System.out.println("Facebook Callback Exception: " + error.getMessage());
            showError(error.getMessage());
        }
    };

    /**
     * Turns the fetched profile into a registration request with Facebook credentials. The name
     * and picture are stored first so storeLogin records them when registrationResponseListener
     * sees success.
     */
    private FacebookRequestFragment.Callback facebookFragmentCallback = new FacebookRequestFragment.Callback() {
        @Override
        public void onCompleted(String facebookId, String email, String displayName, String picture) {
            AccountFragment.this.displayName = displayName;
            AccountFragment.this.picture = picture;

            identityType = "facebook_id";
            identityValue = facebookId;

            Intent i = RequestBuilder.getRegistrationIntent(getActivity(), new CredentialsManager.FacebookCredentialsManager(user.getTempUserName(), identityValue, email));
            runRequest(REGISTRATION_REQUEST, AuthResponse.class, i);

            checkUiState();
        }
    };

    /**
     * Counts characters only, so a field holding just spaces passes.
     */
    private boolean validateCredentials() {
        return emailEditText.getText().length() > 0 && passwordEditText.getText().length() > 0;
    }

    private void showError(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the identity captured when the request began, not the current form contents.
     */
    private void storeLogin() {
        user.onLogin(identityType, identityValue, displayName, picture);
    }

    /**
     * Clears focus from both fields after hiding the keyboard, so neither keeps the cursor once a
     * request starts.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(emailEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        emailEditText.clearFocus();
        passwordEditText.clearFocus();
    }
}
