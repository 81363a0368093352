/*
 * Holds the outcome of a login, registration or password restore, with result on success and error
 * otherwise, and passes both between components as a Parcelable.
 */
package com.evsanex.api.login;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to a login, registration or password restore: {@code <response><result>success</result></response>}
 * or {@code <response><error>unknown user</error></response>}.
 */
public class AuthResponse implements Parcelable {

    /**
     * The two fields are read independently, so either may be null; a caller tells a failure by a
     * null result or a non-null error.
     */
    private String result;

    private String error;

    public AuthResponse() {
    }

    protected AuthResponse(Parcel in) {
        result = in.readString();
        error = in.readString();
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(result);
        dest.writeString(error);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AuthResponse> CREATOR = new Creator<AuthResponse>() {
        @Override
        public AuthResponse createFromParcel(Parcel in) {
            return new AuthResponse(in);
        }

        @Override
        public AuthResponse[] newArray(int size) {
            return new AuthResponse[size];
        }
    };
}
