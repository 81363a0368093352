/*
 * Onboarding order: onCreate registers the categories listener, and runRequestIfNeeded loads the
 * whole categories list for the argument language while no category is held. On success, the
 * category with the argument id is picked, its sections fill the list, and a paid one has its
 * store price requested. showCategory then sets the title, price, buy button and the sections'
 * download-all buttons from the category and the PurchaseManager. It runs after a load, on every
 * resume and on each purchase event. The loaded category is kept in the saved state, so a
 * recreated screen needs no new request.
 */
package com.evsanex.hlscreens.main.library;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.CategoriesList;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.hlscreens.downloadall.DownloadAllConfirmDialog;
import com.evsanex.hlscreens.main.PopupFragmentsCallback;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.evsanex.user.PurchaseManager;
import com.evsanex.utils.Utils;

/**
 * A category: its name, price, a buy button while it is paid and not bought, and its sections. A
 * tap on a section shows its books as this screen's popup; a section's "download all" asks first.
 */
public class CategoryFragment extends BaseLibraryFragment implements HLBaseBooksFragment.Callback,
        DownloadAllConfirmDialog.DownloadDialogListener, PopupFragmentsCallback {

    /**
     * Keys in the arguments bundle and, for CATEGORY, in the saved state.
     */
    private static final String CATEGORY_ID = "categoryId";
    private static final String LANG = "lang";
    private static final String CATEGORY = "category";
    /**
     * The id this screen's only request is registered and tracked under.
     */
    private static final int REQUEST_ID = 1;

    /**
     * Read from the application when the fragment object is constructed.
     */
    private final PurchaseManager purchaseManager = HLApplication.get().getPurchaseManager();
    /**
     * Null until the response arrives or the saved state restores it. runRequestIfNeeded and
     * checkProgress read it as the "loaded" flag.
     */
    private Category category;
    private NamesDataSource<Section> sectionsDataSource;

    public static CategoryFragment newInstance(String categoryId, String lang) {
        // The arguments bundle is written right after build, so this relies on build having set
        // one.
        CategoryFragment fragment = new Builder().withBack().build();
        fragment.getArguments().putString(CATEGORY_ID, categoryId);
        fragment.getArguments().putString(LANG, lang);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request runs, so REQUEST_ID's response reaches categoriesListener.
        registerListener(REQUEST_ID, CategoriesList.class, categoriesListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lambda reads category at tap time. The button only becomes visible through
        // showCategory, which needs a loaded category.
        findViewById(R.id.buyButton).setOnClickListener(
                v -> purchaseManager.purchaseHLCategory(getActivity(), category));
    }

    @Override
    public void onResume() {
        super.onResume();
        purchaseManager.addListener(purchaseListener);
        // Also after a purchase flow, which the user leaves back to this screen.
        showLoadedCategory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Purchase events that arrive while paused are not heard. The showLoadedCategory call in
        // onResume catches up with them.
        purchaseManager.removeListener(purchaseListener);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Uses sectionsDataSource, so it needs configureDataSources to have run first.
        category = savedInstanceState.getParcelable(CATEGORY);
        if (category != null) {
            sectionsDataSource.addItems(category.getSections());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before a load nothing is saved, so the restored screen finds category null and requests
        // again.
        if (category != null) {
            outState.putParcelable(CATEGORY, category);
        }
    }

    @Override
    protected void configureDataSources(LibraryAdapter adapter) {
        // One column, so each section is a full-width row.
        adapter.setColumns(1);
        // A tap on a section opens SectionBooksFragment as this screen's popup, with the argument
        // category id and language. The download-all action shows a confirmation dialog as a child
        // fragment and reads the category field at tap time.
        sectionsDataSource = new NamesDataSource<>(getContext(), Section::getName,
                section -> showPopup(SectionBooksFragment.newInstance(
                        getArguments().getString(CATEGORY_ID), section, getLang())),
                section -> DownloadAllConfirmDialog.newInstance(category, section, getLang())
                        .show(getChildFragmentManager(), "downloadAllConfirm"));
        adapter.addDataSource(sectionsDataSource);
    }

    @Override
    protected void runRequestIfNeeded() {
        // A running request, or a category already held from a response or the saved state, skips
        // the request.
        if (!isProcessing(REQUEST_ID) && category == null) {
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
        setProgress(requestRunning && category == null, requestRunning);
    }

    /**
     * Forwarded to the activity, which must implement HLBaseBooksFragment.Callback for these casts
     * to succeed.
     */
    @Override
    public void openBook(Book book, DownloadModule downloadModule) {
        ((HLBaseBooksFragment.Callback) getActivity()).openBook(book, downloadModule);
    }

    @Override
    public void openEvsaNexCategory(String categoryId, String categoryLang) {
        ((HLBaseBooksFragment.Callback) getActivity()).openEvsaNexCategory(categoryId, categoryLang);
    }

    @Override
    public void onDialogHide() {
    }

    private String getLang() {
        return getArguments().getString(LANG);
    }

    /**
     * Does nothing until a category is loaded, so resume and purchase events before the response
     * change nothing.
     */
    private void showLoadedCategory() {
        if (category != null) {
            showCategory();
        }
    }

    /**
     * Needs a loaded category and a view. For a paid category the price text comes from the
     * PurchaseManager; a free one shows the free label.
     */
    private void showCategory() {
        setTitle(category.getName());
        ((TextView) findViewById(R.id.categoryPrice)).setText(category.isPaid()
                ? purchaseManager.getPrice(category) : getString(R.string.hl_category_free));
        // Only a free or bought category's books may be downloaded; a paid one not bought has a buy button.
        boolean mayDownload = !category.isPaid() || purchaseManager.isCategoryPurchased(category);
        findViewById(R.id.buyButton).setVisibility(mayDownload ? View.GONE : View.VISIBLE);
        // The sections' download-all buttons follow the same rule, so they are hidden while the
        // buy button shows.
        sectionsDataSource.showDownloadAll(mayDownload);
    }

    // The store's price of the category once it has answered, and the category's state after a purchase.
    private final PurchaseManager.StatusListener purchaseListener = new PurchaseManager.SimpleStatusListener() {
        @Override
        public void inventoryObtained() {
            showLoadedCategory();
        }

        @Override
        public void categoryPurchased(Category purchased) {
            showLoadedCategory();
        }

        // A failed purchase also re-renders, so the screen reflects the purchase status the
        // manager now reports.
        @Override
        public void categoryFailed(Category failed) {
            showLoadedCategory();
        }
    };

    private final RetainableResultReceiver.Listener<CategoriesList> categoriesListener
            = new RetainableResultReceiver.Listener<CategoriesList>() {
        @Override
        public void onSuccess(Bundle requestExtras, CategoriesList response) {
            // The response holds every category of the language, and Utils.getCategory picks the
            // one with the argument id. The next line dereferences the result, so that id must be
            // in the list.
            category = Utils.getCategory(response.getCategories(), getArguments().getString(CATEGORY_ID));
            sectionsDataSource.addItems(category.getSections());
            if (category.isPaid()) {
                // Only a paid category needs a store price.
                purchaseManager.requestNewPrices(category.getInAppProductId());
            }
            checkProgress();
            // The response can arrive while there is no view. Then rendering waits for onResume,
            // which calls showLoadedCategory.
            if (getView() != null) {
                showCategory();
            }
        }

        @Override
        public void onError(Bundle requestExtras, String message) {
            // category stays null, so the next runRequestIfNeeded asks again.
            checkProgress();
        }
    };

    /**
     * Supplies the new instance that the ToolbarFragment builder fills in.
     */
    public static class Builder extends ToolbarFragment.Builder<CategoryFragment> {
        @Override
        protected CategoryFragment createFragment() {
            return new CategoryFragment();
        }
    }
}
