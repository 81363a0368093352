/*
 * Holds the list of languages from a languages answer and passes it between Android components as
 * a Parcelable. The parcel holds only the typed list, written by writeTypedList and read back by
 * createTypedArrayList with Language's creator, so the two sides must keep the same form.
 */
package com.evsanex.api.evsanex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/** {@code <languages><language .../>...</languages>} */
public class LanguagesList implements Parcelable {

    @XStreamImplicit(itemFieldName = "language")
    private List<Language> languages = new ArrayList<>();

    public LanguagesList() {
    }

    protected LanguagesList(Parcel in) {
        languages = in.createTypedArrayList(Language.CREATOR);
    }

    public List<Language> getLanguages() {
        return languages;
    }

    /** The language with that iso code, or null (also for a null code). */
    public Language getLang(String iso) {
        // A linear scan in list order: with a duplicate iso code the earliest entry wins, and an
        // empty list gives null.
        for (Language language : languages) {
            if (language.getIsoCode().equals(iso)) {
                return language;
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(languages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LanguagesList> CREATOR = new Creator<LanguagesList>() {
        @Override
        public LanguagesList createFromParcel(Parcel in) {
            return new LanguagesList(in);
        }

        @Override
        public LanguagesList[] newArray(int size) {
            return new LanguagesList[size];
        }
    };
}
