/*
 * Collects the category elements of the list response and parcels them as one typed list, each
 * entry through Category.CREATOR.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/** {@code <categories revision="3"><category .../>...</categories>}: the categories of one language. */
public class CategoriesList implements Parcelable {

    /**
     * Each <category> child goes straight into this list.
     */
    @XStreamImplicit(itemFieldName = "category")
    private List<Category> categories = new ArrayList<>();

    public CategoriesList() {
    }

    /**
     * Pairs with writeTypedList below; a null list written there reads back as null, not as an
     * empty list.
     */
    protected CategoriesList(Parcel in) {
        categories = in.createTypedArrayList(Category.CREATOR);
    }

    /**
     * The list itself is returned, so a caller that changes it changes this object.
     */
    public List<Category> getCategories() {
        return categories;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(categories);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CategoriesList> CREATOR = new Creator<CategoriesList>() {
        @Override
        public CategoriesList createFromParcel(Parcel in) {
            return new CategoriesList(in);
        }

        @Override
        public CategoriesList[] newArray(int size) {
            return new CategoriesList[size];
        }
    };
}
