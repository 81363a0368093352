/*
 * Holds one book's full details and its price text per language, and passes them between
 * components as a Parcelable. The book's fields go to the parcel one by one. The nested
 * PriceLabels is written as its own Parcelable, which flattens its labels into a count followed by
 * lang and text pairs. getLocalizedPrice picks the label that matches the device's first locale.
 */
package com.evsanex.api.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * A book's full info as XML, e.g. {@code <book id="5"><title>..</title><free>false</free><price>3</price>
 * <priceLabels><label lang="en" text="Free"/></priceLabels></book>}; the price is in whole USD.
 */
@XStreamAlias("book")
public class FullBookInfo implements Parcelable {
    /**
     * id comes from the attribute of the <book> root; the other fields come from child elements.
     */
    @XStreamAsAttribute
    private int id;
    private String title;
    private boolean free;
    private int price;
    private PriceLabels priceLabels;

    FullBookInfo() {
    }

    protected FullBookInfo(Parcel in) {
        id = in.readInt();
        title = in.readString();
        // free travels in the parcel as an int, 1 for true and 0 for false, matching
        // writeToParcel.
        free = in.readInt() == 1;
        price = in.readInt();
        // PriceLabels' class loader lets the nested creator be found; if writeParcelable was given
        // null, this reads back as null.
        priceLabels = in.readParcelable(PriceLabels.class.getClassLoader());
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFree() {
        return free;
    }

    public int getPrice() {
        return price;
    }

    public PriceLabels getPriceLabels() {
        return priceLabels;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(free ? 1 : 0);
        dest.writeInt(price);
        dest.writeParcelable(priceLabels, flags);
    }

    public static final Creator<FullBookInfo> CREATOR = new Creator<FullBookInfo>() {
        @Override
        public FullBookInfo createFromParcel(Parcel in) {
            return new FullBookInfo(in);
        }

        @Override
        public FullBookInfo[] newArray(int size) {
            return new FullBookInfo[size];
        }
    };

    /** The price as text in each of the server's languages. */
    public static class PriceLabels implements Parcelable {
        @XStreamImplicit(itemFieldName = "label")
        private List<Label> labels = new ArrayList<>();

        PriceLabels() {
        }

        protected PriceLabels(Parcel in) {
            // The count written first bounds the loop: a count of 2 reads two lang/text pairs, and
            // a count of 0 leaves the list empty.
            for (int i = in.readInt(); i > 0; i--) {
                Label label = new Label();
                label.lang = in.readString();
                label.text = in.readString();
                labels.add(label);
            }
        }

        // The label of the device's language, else the first one.
        public String getLocalizedPrice(Context context) {
            // Only the language part of the first locale is compared, so an "en-US" device matches
            // a label whose lang is "en".
            String lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
            for (Label label : labels) {
                if (lang.equals(label.lang)) {
                    return label.text;
                }
            }
            // With no labels at all the result is an empty string, not null.
            return labels.isEmpty() ? "" : labels.get(0).text;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(labels.size());
            for (Label label : labels) {
                dest.writeString(label.lang);
                dest.writeString(label.text);
            }
        }

        public static final Creator<PriceLabels> CREATOR = new Creator<PriceLabels>() {
            @Override
            public PriceLabels createFromParcel(Parcel in) {
                return new PriceLabels(in);
            }

            @Override
            public PriceLabels[] newArray(int size) {
                return new PriceLabels[size];
            }
        };
    }

    /**
     * Holds one <label> element's two attributes; PriceLabels reads and writes them directly, so
     * Label needs no Parcelable of its own.
     */
    static class Label {
        @XStreamAsAttribute
        private String lang;
        @XStreamAsAttribute
        private String text;
    }
}
