/*
 * Shows one section's books as the category screen's popup. HLBaseBooksFragment asks
 * getBooksIntent for each page. The request is built here from the category id, section and
 * language that newInstance put into the arguments. The title is the section's name. The header
 * button asks the parent fragment to close the popup instead of going back.
 */
package com.evsanex.hlscreens.main.library;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.hlscreens.main.PopupFragmentsCallback;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;

/**
 * The books of one section of a category, a page at a time, shown as the category screen's popup.
 */
public class SectionBooksFragment extends HLBaseBooksFragment {

    private static final String CATEGORY_ID = "categoryId";
    private static final String SECTION = "section";
    private static final String LANG = "lang";

    public static SectionBooksFragment newInstance(String categoryId, Section section, String lang) {
        SectionBooksFragment fragment = new Builder().withBack().build();
        fragment.getArguments().putString(CATEGORY_ID, categoryId);
        // The section is stored as a Parcelable in the arguments, so it is kept along with the
        // fragment's arguments.
        fragment.getArguments().putParcelable(SECTION, section);
        fragment.getArguments().putString(LANG, lang);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getSection().getName());
    }

    /**
     * The page number is passed through unchanged; the category id, section id and language come
     * from the arguments.
     */
    @Override
    protected Intent getBooksIntent(int page) {
        return HLRequestBuilder.getBooksIntent(getContext(), getArguments().getString(CATEGORY_ID),
                getSection().getId(), getArguments().getString(LANG), page);
    }

    @Override
    protected void onBooksLoaded(BooksList booksList) {
    }

    /**
     * Whatever backAction is, the parent closes the popup. The parent fragment must implement
     * PopupFragmentsCallback, or the cast throws.
     */
    @Override
    protected void onHeaderButtonClicked(boolean backAction) {
        ((PopupFragmentsCallback) getParentFragment()).closePopup();
    }

    private Section getSection() {
        return getArguments().getParcelable(SECTION);
    }

    public static class Builder extends ToolbarFragment.Builder<SectionBooksFragment> {
        @Override
        protected SectionBooksFragment createFragment() {
            return new SectionBooksFragment();
        }
    }
}
