/*
 * Holds one section's id and display name, read from the attributes of a <section> element, and
 * passes them between components as a Parcelable.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** {@code <section id="novels" name="Novels"/>}, a part of a category. */
public class Section implements Parcelable {

    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private String name;

    public Section() {
    }

    protected Section(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel stores the two strings without names, so the write order (id, then name) must
        // match the reads in the Parcel constructor.
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };
}
