package com.evsanex.api;

/** Who logs in or registers: the form fields that the request sends for the user. */
public abstract class CredentialsManager {

    final String[] fields;

    CredentialsManager(String... fields) {
        this.fields = fields;
    }

    /** A user of the app's own accounts: email and the hash of the password. */
    public static class DefaultCredentialsManager extends CredentialsManager {
        public DefaultCredentialsManager(String tempUserName, String email, String passwordHash) {
            super("temp_username", tempUserName, "email", email, "password", passwordHash);
        }
    }

    /** A user signed in with Facebook. */
    public static class FacebookCredentialsManager extends CredentialsManager {
        public FacebookCredentialsManager(String tempUserName, String facebookId, String email) {
            super("temp_username", tempUserName, "facebook_id", facebookId, "email", email);
        }
    }
}
