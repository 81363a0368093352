/*
 * Holds the category attributes carried inside each book as parsed by XStream, and round-trips
 * them through a Parcel in a fixed order.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** The category a book belongs to: {@code <category id="..." lang="en" paid="true" purchaseId="..."/>}. */
public class CategoryInfo implements Parcelable {

    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private String lang;

    /**
     * paid and purchaseId are separate attributes; nothing here checks that they agree.
     */
    @XStreamAsAttribute
    private boolean paid;

    /**
     * A plain attribute named purchaseId, unlike Category, which maps its product id from
     * "product".
     */
    @XStreamAsAttribute
    private String purchaseId;

    public CategoryInfo() {
    }

    protected CategoryInfo(Parcel in) {
        id = in.readString();
        lang = in.readString();
        // paid travels as a byte, 1 for true, as writeToParcel writes it; the reads must stay in
        // the order id, lang, paid, purchaseId.
        paid = in.readByte() != 0;
        purchaseId = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public boolean isPaid() {
        return paid;
    }

    /** The in-app product id of the category (empty for a free one). */
    public String getPurchaseId() {
        return purchaseId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(lang);
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeString(purchaseId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CategoryInfo> CREATOR = new Creator<CategoryInfo>() {
        @Override
        public CategoryInfo createFromParcel(Parcel in) {
            return new CategoryInfo(in);
        }

        @Override
        public CategoryInfo[] newArray(int size) {
            return new CategoryInfo[size];
        }
    };
}
