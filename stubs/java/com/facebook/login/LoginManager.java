// Stands in for Facebook sign-in's LoginManager: logging out signs the current profile out.
package com.facebook.login;

import com.facebook.Profile;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}
