/*
 * Holds the server's verdict on a store purchase as one string and passes it between components as
 * a Parcelable of that string.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The server's check of a store purchase: {@code <response><result>Purchased</result></response>} or "Error". */
public class PurchaseConfirmResponse implements Parcelable {

    /**
     * Null when the answer has no <result> element; callers compare the text, such as "Purchased"
     * against "Error".
     */
    private String result;

    public PurchaseConfirmResponse() {
    }

    protected PurchaseConfirmResponse(Parcel in) {
        result = in.readString();
    }

    public String getResult() {
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds just this string, which the Parcel constructor reads back.
        dest.writeString(result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PurchaseConfirmResponse> CREATOR = new Creator<PurchaseConfirmResponse>() {
        @Override
        public PurchaseConfirmResponse createFromParcel(Parcel in) {
            return new PurchaseConfirmResponse(in);
        }

        @Override
        public PurchaseConfirmResponse[] newArray(int size) {
            return new PurchaseConfirmResponse[size];
        }
    };
}
