/*
 * Lists the available languages so the user can pick one, from a popup opened by a parent fragment
 * or activity. The list is fetched once through the base library fragment's request machinery
 * under REQUEST_ID. On success it is kept in a field, the last stored language is marked as
 * selected, and the items are fed to LanguagesDataSource. The loaded list is kept across
 * recreation through the saved state, so a restored fragment skips the request. Clicks store the
 * chosen ISO code in LanguageManager before telling the callback.
 */
package com.evsanex.hlscreens.main.languagechooser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Language;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.hlscreens.LanguageManager;
import com.evsanex.hlscreens.main.PopupFragmentsCallback;

public class LanguagesListFragment extends BaseLibraryFragment {

    public static String TAG = "LanguagesListFragment";
    private static final int REQUEST_ID = 1;

    private LanguagesList languagesList;
    private LanguagesDataSource languagesDataSource;
    /**
     * Storing the ISO code before notifying means the next load of the list marks this language as
     * the last selected.
     */
    private final LanguageViewHolder.Callback languageClickListener
            = new LanguageViewHolder.Callback() {
        @Override
        public void onLangClick(Language language) {
            LanguageManager.get().storeLastSelectedLang(language.getIsoCode());
            callback.onLanguageSelected(language);
        }
    };

    private Callback callback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (Activity) context;
        // The parent fragment is preferred as callback, and the activity is used only when there
        // is no parent. Either cast throws ClassCastException if the host lacks the interface.
        callback = (Callback) this.getParentFragment();
        if (callback == null)
            callback = (Callback) this.getActivity();
    }

    public interface Callback extends PopupFragmentsCallback {
        void onLanguageSelected(Language language);

        void onLanguagesLoaded(LanguagesList languagesList);
    }

    public static LanguagesListFragment newInstance() {
        return new Builder().withBack().build();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate so results for REQUEST_ID, parsed as LanguagesList, reach
        // languagesListListener.
        registerListener(REQUEST_ID, LanguagesList.class, languagesListListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_langs, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getView().setOnTouchListener((v, event) -> true);

        setTitle(getString(R.string.hl_lang));
    }

    @Override
    protected void onHeaderButtonClicked(boolean backAction) {
        // Back closes the popup through the callback. Any other header action keeps the base
        // behaviour.
        if (backAction) {
            callback.closePopup();
        } else {
            super.onHeaderButtonClicked(backAction);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // Uses the same "list" key as onSaveInstanceState; the value is null when nothing was
        // saved, for example before the first load finished.
        languagesList = savedInstanceState.getParcelable("list");
        if (languagesList != null) {
            languagesDataSource.setLastSelected(languagesList.getLang(
                    LanguageManager.get().getLastStoredLang()));
            languagesDataSource.addItems(languagesList.getLanguages());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (languagesList != null) {
            outState.putParcelable("list", languagesList);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        adapter.setColumns(1);
        languagesDataSource = new LanguagesDataSource(getContext());
        languagesDataSource.setLanguageClickListener(languageClickListener);
        adapter.addDataSource(languagesDataSource);
    }

    @Override
    protected void runRequestIfNeeded() {
        // Skipped while a request is running or once a list exists, whether loaded or restored, so
        // the list is fetched once.
        if (!isProcessing(REQUEST_ID) && languagesList == null) {
            runRequest(REQUEST_ID, LanguagesList.class,
                    HLRequestBuilder.getLanguagesIntent(getContext()));
            checkProgress();
        }
    }

    @Override
    protected void checkProgress() {
        boolean requestRunning = isProcessing(REQUEST_ID);
        // Example: a running request with no list gives (true, true); a restored list while a
        // request runs gives (false, true); no request running gives (false, false).
        setProgress(requestRunning && languagesList == null,
                requestRunning);
    }

    private RetainableResultReceiver.Listener<LanguagesList> languagesListListener
            = new RetainableResultReceiver.Listener<LanguagesList>() {

        @Override
        public void onSuccess(Bundle requestExtras, LanguagesList response) {
            // Keeping the response lets onSaveInstanceState persist it and stops
            // runRequestIfNeeded from fetching again.
            languagesList = response;
            // Looks up the entry matching the last stored ISO code so it shows as selected.
            languagesDataSource.setLastSelected(
                    languagesList.getLang(LanguageManager.get().getLastStoredLang()));
            languagesDataSource.addItems(response.getLanguages());
            checkProgress();
            callback.onLanguagesLoaded(response);
        }

        @Override
        public void onError(Bundle requestExtras, String errorMessage) {
            checkProgress();
        }
    };

    /**
     * Supplies the concrete instance for ToolbarFragment.Builder; newInstance builds it with a
     * back button.
     */
    public static class Builder extends ToolbarFragment.Builder<LanguagesListFragment> {
        @Override
        protected LanguagesListFragment createFragment() {
            return new LanguagesListFragment();
        }
    }
}
