/*
 * Holds one page of books plus the paging numbers from the list's attributes. A screen can grow
 * the first page in place with addAll and move page forward with setPage, and the whole list
 * parcels together with its numbers.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a section's books: {@code <books page="1" totalPages="3" total="23"><book .../>...</books>};
 * pages start at 1. The screens append later pages to the first with addAll and setPage.
 */
public class BooksList implements Parcelable {

    @XStreamAsAttribute
    private int page;

    @XStreamAsAttribute
    private int totalPages;

    @XStreamAsAttribute
    private int total;

    @XStreamImplicit(itemFieldName = "book")
    private List<Book> books = new ArrayList<>();

    public BooksList() {
    }

    /**
     * Reads the three ints before the books, in the order writeToParcel writes them.
     */
    protected BooksList(Parcel in) {
        page = in.readInt();
        totalPages = in.readInt();
        total = in.readInt();
        books = in.createTypedArrayList(Book.CREATOR);
    }

    public List<Book> getBooks() {
        return books;
    }

    public int getPage() {
        return page;
    }

    /**
     * Example: after page 2 of totalPages 3 is appended, setPage(2) leaves one page still to
     * fetch; the value is stored unchecked.
     */
    public void setPage(int page) {
        this.page = page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Appends to the list this object owns; total and totalPages keep the server's values.
     */
    public void addAll(List<Book> books) {
        this.books.addAll(books);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(page);
        dest.writeInt(totalPages);
        dest.writeInt(total);
        dest.writeTypedList(books);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BooksList> CREATOR = new Creator<BooksList>() {
        @Override
        public BooksList createFromParcel(Parcel in) {
            return new BooksList(in);
        }

        @Override
        public BooksList[] newArray(int size) {
            return new BooksList[size];
        }
    };
}
