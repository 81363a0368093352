/*
 * Feeds language rows and marks the one matching lastSelected. Changing lastSelected re-binds
 * every row so the mark moves. The match is made by ISO code, not by object identity, so a
 * Language object from a later load still matches.
 */
package com.evsanex.hlscreens.main.languagechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.fragments.library.adapter.DataSource;

/**
 * The rows of the languages; the last selected one is marked.
 */
public class LanguagesDataSource extends DataSource<Language, LanguageViewHolder> {

    private LanguageViewHolder.Callback callback;
    /**
     * Compared by ISO code in bindViewHolder.
     */
    private Language lastSelected;

    public LanguagesDataSource(Context context) {
        super(context);
    }

    public void setLanguageClickListener(LanguageViewHolder.Callback callback) {
        this.callback = callback;
    }

    /** May be null: then no language is marked. */
    public void setLastSelected(Language language) {
        lastSelected = language;
        // All rows are re-bound, because both the previously marked row and the newly marked one
        // change.
        notifyDataSetChanged();
    }

    @Override
    protected LanguageViewHolder createViewHolder(ViewGroup parent) {
        return new LanguageViewHolder(
                LayoutInflater.from(context).inflate(R.layout.row_language, parent, false));
    }

    @Override
    protected void bindViewHolder(LanguageViewHolder holder, int position) {
        Language language = items.get(position);
        // For example, with lastSelected's code "en", only the row whose code equals "en" is
        // checked. lastSelected's ISO code is dereferenced, so it must not be null.
        holder.bind(language, lastSelected != null
                && lastSelected.getIsoCode().equals(language.getIsoCode()), callback);
    }
}
