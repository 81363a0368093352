/*
 * Holds one author read by XStream from two attributes and can be written into a Parcel and
 * rebuilt from it, id before name.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** {@code <author id="tolstoy" name="Leo Tolstoy"/>} */
public class Author implements Parcelable {

    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private String name;

    public Author() {
    }

    /**
     * Reads in the order writeToParcel writes, id then name; changing only one side would swap the
     * two values.
     */
    protected Author(Parcel in) {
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
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this field by name to rebuild an Author from a parcel.
     */
    public static final Creator<Author> CREATOR = new Creator<Author>() {
        @Override
        public Author createFromParcel(Parcel in) {
            return new Author(in);
        }

        @Override
        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}
