/*
 * Holds a category's attributes and section children as parsed by XStream, and round-trips them
 * through a Parcel, with the sections as a nested typed list.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code <category id="classics_en" name="Classics" lang="en" paid="false" product=""><section .../></category>};
 * a paid category is bought as the in-app product named by "product".
 */
public class Category implements Parcelable {

    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private String name;

    @XStreamAsAttribute
    private String lang;

    @XStreamAsAttribute
    private boolean paid;

    /**
     * The XML attribute is named "product" while the field keeps its own name; the two annotations
     * together make it an attribute under that name.
     */
    @XStreamAsAttribute
    @XStreamAlias("product")
    private String inAppProductId;

    /**
     * Each <section> child goes straight into this list.
     */
    @XStreamImplicit(itemFieldName = "section")
    private List<Section> sections = new ArrayList<>();

    public Category() {
    }

    /**
     * Read order mirrors writeToParcel: id, name, lang, paid, inAppProductId, sections.
     */
    protected Category(Parcel in) {
        id = in.readString();
        name = in.readString();
        lang = in.readString();
        // The boolean travels as one byte, 1 for true and 0 for false, as writeToParcel writes it;
        // any nonzero byte reads as true.
        paid = in.readByte() != 0;
        inAppProductId = in.readString();
        // Sections come back through Section.CREATOR in the order they were written.
        sections = in.createTypedArrayList(Section.CREATOR);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLang() {
        return lang;
    }

    public boolean isPaid() {
        return paid;
    }

    public String getInAppProductId() {
        return inAppProductId;
    }

    /**
     * Returns the list itself, so changes a caller makes show up here.
     */
    public List<Section> getSections() {
        return sections;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(lang);
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeString(inAppProductId);
        dest.writeTypedList(sections);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
