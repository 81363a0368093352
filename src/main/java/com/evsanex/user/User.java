/*
 * Holds the user's identity in memory as one shared instance and mirrors it into the private
 * "user" preferences file. restoreFromPrefs loads the saved values. onLogin and onLogout replace
 * them in memory and on disk. isLoggedIn depends only on the identity value. A temporary name is
 * generated on the first request and reused after that.
 */
package com.evsanex.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanex.HLApplication;

import java.util.UUID;

/**
 * The signed-in user (identity type such as "username" or "facebook_id", and its value), kept in
 * preferences. Users who never logged in are known to the server by a generated temporary name.
 */
public class User {
    private static final String PREFS_NAME = "user";
    private static final String IDENTITY_TYPE = "identityType";
    private static final String IDENTITY_VALUE = "identityValue";
    private static final String DISPLAY_NAME = "displayName";
    private static final String PICTURE = "picture";
    private static final String TEMP_USER_NAME = "tempUserName";

    /**
     * Created eagerly with the class; its fields stay null until restoreFromPrefs or onLogin runs.
     */
    private static final User instance = new User();

    private String identityType;
    private String identityValue;
    private String displayName;
    private String picture;

    public static User get() {
        return instance;
    }

    /**
     * Looks the file up on each call through HLApplication.get(), so the application must exist
     * before any preference access.
     */
    private SharedPreferences prefs() {
        return HLApplication.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void restoreFromPrefs() {
        SharedPreferences prefs = prefs();
        identityType = prefs.getString(IDENTITY_TYPE, null);
        identityValue = prefs.getString(IDENTITY_VALUE, null);
        displayName = prefs.getString(DISPLAY_NAME, null);
        picture = prefs.getString(PICTURE, null);
    }

    /**
     * Identity type, display name and picture are not checked, so a user with only an identity
     * value counts as logged in.
     */
    public boolean isLoggedIn() {
        return identityValue != null;
    }

    public String getIdentityType() {
        return identityType;
    }

    public String getIdentityValue() {
        return identityValue;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPicture() {
        return picture;
    }

    /** Generated once and kept, so the server sees the same name until the user logs in. */
    public String getTempUserName() {
        String name = prefs().getString(TEMP_USER_NAME, null);
        if (name == null) {
            // A random UUID without its dashes gives 32 hex digits, so the name is temp_ followed
            // by 32 characters.
            name = "temp_" + UUID.randomUUID().toString().replace("-", "");
            // apply writes in the background but updates the in-memory preferences at once, so a
            // second call finds the stored name.
            prefs().edit().putString(TEMP_USER_NAME, name).apply();
        }
        return name;
    }

    public void onLogin(String identityType, String identityValue, String displayName, String picture) {
        this.identityType = identityType;
        this.identityValue = identityValue;
        this.displayName = displayName;
        this.picture = picture;
        prefs().edit()
                .putString(IDENTITY_TYPE, identityType)
                .putString(IDENTITY_VALUE, identityValue)
                .putString(DISPLAY_NAME, displayName)
                .putString(PICTURE, picture)
                .apply();
    }

    /**
     * Passing nulls clears the fields, and putString with null removes each key. The temporary
     * name is left in place.
     */
    public void onLogout() {
        onLogin(null, null, null, null);
    }
}
