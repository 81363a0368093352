/*
 * Binds a language row whose root view is itself a CheckedTextView. It shows the name and sets the
 * check mark from the selected flag the data source works out. A tap passes that language to the
 * callback.
 */
package com.evsanex.hlscreens.main.languagechooser;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.api.evsanex.model.Language;

/**
 * A language's row: its name, checked when it is the last chosen one.
 */
public class LanguageViewHolder extends RecyclerView.ViewHolder {

    public LanguageViewHolder(View itemView) {
        super(itemView);
    }

    void bind(final Language language, boolean selected, final Callback callback) {
        // The row layout's root must be a CheckedTextView, or this cast throws ClassCastException.
        CheckedTextView name = (CheckedTextView) itemView;
        name.setText(language.getName());
        name.setChecked(selected);
        itemView.setOnClickListener(v -> callback.onLangClick(language));
    }

    public interface Callback {
        void onLangClick(Language language);
    }
}
