/*
 * Lists the categories for the language held in the arguments. The categories request runs while
 * none are loaded, and the response fills the list and is saved in the instance state. A tap on a
 * category asks the activity to open it with the current language. The language button opens
 * LanguagesListFragment as a popup. onLanguageSelected stores the new ISO code, clears the list,
 * closes the popup, updates the button and starts a new request.
 */
package com.evsanex.hlscreens.main.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.evsanex.hlscreens.main.languagechooser.LanguagesListFragment;

/**
 * The library: the categories of one language. A tap on a category opens its screen; the
 * language button shows the languages list as a popup, and a choice there reloads the categories.
 */
public class LibraryFragment extends BaseLibraryFragment implements LanguagesListFragment.Callback {

    /**
     * Keys in the arguments bundle (LANG) and the saved state (CATEGORIES).
     */
    private static final String LANG = "lang";
    private static final String CATEGORIES = "categories";
    private static final int REQUEST_ID = 1;

    /**
     * The last response. Null means not loaded, which both runRequestIfNeeded and checkProgress
     * test.
     */
    private CategoriesList categoriesList;
    private NamesDataSource<Category> categoriesDataSource;

    public static LibraryFragment newInstance(String lang) {
        LibraryFragment fragment = new Builder().withMenu().build();
        fragment.getArguments().putString(LANG, lang);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerListener(REQUEST_ID, CategoriesList.class, categoriesListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_library, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getString(R.string.hl_library_title));
        findViewById(R.id.languageButton).setOnClickListener(
                v -> showPopup(LanguagesListFragment.newInstance()));
        // Shows the language code currently held in the arguments.
        showLang();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Uses categoriesDataSource, so it needs configureDataSources to have run first.
        categoriesList = savedInstanceState.getParcelable(CATEGORIES);
        if (categoriesList != null) {
            categoriesDataSource.addItems(categoriesList.getCategories());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the load, so the restored screen finds the list null and
        // requests again.
        if (categoriesList != null) {
            outState.putParcelable(CATEGORIES, categoriesList);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        adapter.setColumns(1);
        // A paid category's name goes into the hl_category_paid format string; a free one shows
        // its name alone. The null last action hides the download-all button on every row.
        categoriesDataSource = new NamesDataSource<>(getContext(),
                category -> category.isPaid()
                        ? getString(R.string.hl_category_paid, category.getName()) : category.getName(),
                category -> ((HLBaseBooksFragment.Callback) getActivity())
                        .openEvsaNexCategory(category.getId(), getLang()),
                null);
        adapter.addDataSource(categoriesDataSource);
    }

    @Override
    protected void runRequestIfNeeded() {
        // A running request, or a list already held from a response or the saved state, skips the
        // request.
        if (!isProcessing(REQUEST_ID) && categoriesList == null) {
            runRequest(REQUEST_ID, CategoriesList.class,
                    HLRequestBuilder.getCategoriesIntent(getContext(), getLang()));
            checkProgress();
        }
    }

    @Override
    protected void checkProgress() {
        boolean requestRunning = isProcessing(REQUEST_ID);
        // The first flag is true only while loading with nothing to show yet. The second is true
        // whenever the request runs.
        setProgress(requestRunning && categoriesList == null, requestRunning);
    }

    @Override
    public void onLanguageSelected(Language language) {
        // The arguments are kept with the fragment, so the new language outlives a recreation.
        getArguments().putString(LANG, language.getIsoCode());
        // Nulling the list lets runRequestIfNeeded start a request for the new language; otherwise
        // the old list would count as loaded.
        categoriesList = null;
        // The old rows are removed before the new response adds its own through addItems.
        categoriesDataSource.clear();
        closePopup();
        showLang();
        runRequestIfNeeded();
    }

    @Override
    public void onLanguagesLoaded(LanguagesList languagesList) {
    }

    private String getLang() {
        return getArguments().getString(LANG);
    }

    /**
     * Reads the language from the arguments each time, so the text follows onLanguageSelected.
     */
    private void showLang() {
        ((Button) findViewById(R.id.languageButton))
                .setText(getString(R.string.hl_library_language, getLang()));
    }

    private final RetainableResultReceiver.Listener<CategoriesList> categoriesListener
            = new RetainableResultReceiver.Listener<CategoriesList>() {
        @Override
        public void onSuccess(Bundle requestExtras, CategoriesList response) {
            // The whole response is kept so onSaveInstanceState can store it.
            categoriesList = response;
            categoriesDataSource.addItems(response.getCategories());
            checkProgress();
        }

        @Override
        public void onError(Bundle requestExtras, String message) {
            // categoriesList stays null, so the next runRequestIfNeeded asks again.
            checkProgress();
        }
    };

    public static class Builder extends ToolbarFragment.Builder<LibraryFragment> {
        @Override
        protected LibraryFragment createFragment() {
            return new LibraryFragment();
        }
    }
}
