package com.evsanex.api.evsanex;

import android.content.Context;
import android.content.Intent;

import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.AuthorsList;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.LanguagesList;

/** Intents for RequestService that read the library: languages, categories, authors, books. */
public final class HLRequestBuilder {

    private HLRequestBuilder() {
    }

    public static Intent getLanguagesIntent(Context context) {
        return RequestBuilder.createGetIntent(context, LanguagesList.class, "languages");
    }

    /** A revised request: its cached answers go when the server's revision of the list changes. */
    public static Intent getCategoriesIntent(Context context, String lang) {
        return RequestBuilder.createGetIntent(context, CategoriesList.class, "categories", "lang", lang)
                .putExtra("revised", true);
    }

    /** Pages start at 1; the server reads page 0 as page 1. */
    public static Intent getBooksIntent(Context context, String categoryId, String sectionId, String lang, int page) {
        return RequestBuilder.createGetIntent(context, BooksList.class, "books", "category", categoryId,
                "section", sectionId, "lang", lang, "page", String.valueOf(page));
    }

    public static Intent getAuthorsIntent(Context context, String categoryId, String sectionId, String lang) {
        return RequestBuilder.createGetIntent(context, AuthorsList.class, "authors", "category", categoryId,
                "section", sectionId, "lang", lang);
    }

    /** All of the author's books in the section, in one page. */
    public static Intent getAuthorBooksIntent(Context context, String categoryId, String sectionId, String lang,
            String authorId) {
        return RequestBuilder.createGetIntent(context, BooksList.class, "books", "category", categoryId,
                "section", sectionId, "lang", lang, "author", authorId);
    }
}
