/*
 * Holds a language's code and display name, read by XStream from attributes, and round-trips them
 * through a Parcel.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** {@code <language iso="en" name="English"/>} */
public class Language implements Parcelable {

    /**
     * The XML attribute "iso" fills isoCode, and this code is what LibraryActivity passes to
     * LibraryFragment.newInstance when a language is chosen.
     */
    @XStreamAsAttribute
    @XStreamAlias("iso")
    private String isoCode;

    @XStreamAsAttribute
    private String name;

    public Language() {
    }

    /**
     * Reads isoCode then name, the order writeToParcel writes them.
     */
    protected Language(Parcel in) {
        isoCode = in.readString();
        name = in.readString();
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(isoCode);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name to rebuild a Language from a parcel.
     */
    public static final Creator<Language> CREATOR = new Creator<Language>() {
        @Override
        public Language createFromParcel(Parcel in) {
            return new Language(in);
        }

        @Override
        public Language[] newArray(int size) {
            return new Language[size];
        }
    };
}
