/*
 * Holds the author elements XStream collects from the list, with no wrapper element around them,
 * and parcels them as one typed list.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/** {@code <authors><author .../>...</authors>}: the authors of one section. */
public class AuthorsList implements Parcelable {

    @XStreamImplicit(itemFieldName = "author")
    private List<Author> authors = new ArrayList<>();

    public AuthorsList() {
    }

    protected AuthorsList(Parcel in) {
        // createTypedArrayList pairs with writeTypedList and rebuilds each entry through
        // Author.CREATOR; a null list written there comes back as null.
        authors = in.createTypedArrayList(Author.CREATOR);
    }

    public List<Author> getAuthors() {
        return authors;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(authors);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AuthorsList> CREATOR = new Creator<AuthorsList>() {
        @Override
        public AuthorsList createFromParcel(Parcel in) {
            return new AuthorsList(in);
        }

        @Override
        public AuthorsList[] newArray(int size) {
            return new AuthorsList[size];
        }
    };
}
