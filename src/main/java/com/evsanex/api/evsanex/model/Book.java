/*
 * Holds one book's attributes and its nested category element as parsed by XStream, and copies
 * them into a Parcel with the category as a nested Parcelable.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * {@code <book id="1" name="..." file="en_novel_01.txt" size="120"><category .../></book>}; the file is
 * downloaded from {@code <server_url>files/<file>} and has {@code size} bytes.
 */
public class Book implements Parcelable {

    @XStreamAsAttribute
    private String id;

    @XStreamAsAttribute
    private String name;

    @XStreamAsAttribute
    private String file;

    /**
     * A long, so a file past 2,147,483,647 bytes still fits.
     */
    @XStreamAsAttribute
    private long size;

    /**
     * Filled from the nested <category> element rather than from an attribute.
     */
    @XStreamAlias("category")
    private CategoryInfo categoryInfo;

    public Book() {
    }

    /**
     * Field order must match writeToParcel exactly: id, name, file, size, categoryInfo.
     */
    protected Book(Parcel in) {
        id = in.readString();
        name = in.readString();
        file = in.readString();
        size = in.readLong();
        // writeParcelable stores the class name, and readParcelable needs a class loader that can
        // find CategoryInfo; a null categoryInfo is written as null and comes back as null.
        categoryInfo = in.readParcelable(CategoryInfo.class.getClassLoader());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFile() {
        return file;
    }

    public long getSize() {
        return size;
    }

    public CategoryInfo getCategoryInfo() {
        return categoryInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(file);
        dest.writeLong(size);
        dest.writeParcelable(categoryInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Book> CREATOR = new Creator<Book>() {
        @Override
        public Book createFromParcel(Parcel in) {
            return new Book(in);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };
}
