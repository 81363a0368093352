// Stands in for Facebook sign-in's Profile: the signed-in user. Nobody is signed in until a test's own
// call, setCurrentProfile, signs one in; LoginManager.logOut signs out.
package com.facebook;

public class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String name;
    private final String email;
    private final String pictureUrl;

    public Profile(String id, String name, String email, String pictureUrl) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.pictureUrl = pictureUrl;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }
}
