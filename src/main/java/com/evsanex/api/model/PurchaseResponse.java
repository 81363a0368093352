/*
 * Holds the server's reply to a purchase report as one string and passes it between components as
 * a Parcelable.
 */
package com.evsanex.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The answer to a purchase report: {@code <response><result>success</result></response>}. */
public class PurchaseResponse implements Parcelable {

    /**
     * Null when the answer has no <result> element; callers see the raw text, such as "success".
     */
    private String result;

    public PurchaseResponse() {
    }

    protected PurchaseResponse(Parcel in) {
        result = in.readString();
    }

    public String getResult() {
        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel carries only this string, which the Parcel constructor reads back.
        dest.writeString(result);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PurchaseResponse> CREATOR = new Creator<PurchaseResponse>() {
        @Override
        public PurchaseResponse createFromParcel(Parcel in) {
            return new PurchaseResponse(in);
        }

        @Override
        public PurchaseResponse[] newArray(int size) {
            return new PurchaseResponse[size];
        }
    };
}
