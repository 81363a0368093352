package com.evsanex.fragments.library;

import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.fragments.library.adapter.RecyclerViewGestureTouchListener;

/**
 * A screen around one list (R.id.recyclerView) fed by the data sources of a LibraryAdapter, with a
 * progress bar (R.id.progress). The data sources are made once per fragment, so a screen whose
 * view comes back from the back stack shows its list again without a new request.
 */
public abstract class BaseLibraryFragment extends ToolbarFragment {

    protected RecyclerView recyclerView;
    private LibraryAdapter adapter;

    // While a popup is shown, the system Back closes it, as its header's Back does.
    private final OnBackPressedCallback closePopupOnBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            closePopup();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, closePopupOnBack);
        adapter = new LibraryAdapter(getContext());
        configureDataSources(adapter);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closePopupOnBack.setEnabled(getChildFragmentManager().findFragmentById(R.id.popupContainer) != null);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(adapter.createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(
                new RecyclerViewGestureTouchListener(getContext(), recyclerView, adapter));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Also called after a layout that changes the shown rows, so a list shorter than
                // the screen counts as scrolled to its end.
                if (!rv.canScrollVertically(1)) {
                    onScrolledToEnd();
                }
            }
        });
        runRequestIfNeeded();
    }

    protected abstract void configureDataSources(LibraryAdapter adapter);

    protected abstract void runRequestIfNeeded();

    protected abstract void checkProgress();

    protected void restoreState(Bundle savedInstanceState) {
    }

    protected void onScrolledToEnd() {
    }

    /**
     * Shows the progress bar while loading; a full screen progress hides the list too.
     */
    protected void setProgress(boolean fullScreen, boolean loading) {
        // A result may come while the screen has no view (behind another one): nothing to show.
        if (getView() == null) {
            return;
        }
        findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(fullScreen ? View.INVISIBLE : View.VISIBLE);
    }

    /** Shows a child screen over this one, in its layout's R.id.popupContainer. */
    protected void showPopup(Fragment popup) {
        getChildFragmentManager().beginTransaction().replace(R.id.popupContainer, popup).commit();
        closePopupOnBack.setEnabled(true);
    }

    public void closePopup() {
        Fragment popup = getChildFragmentManager().findFragmentById(R.id.popupContainer);
        if (popup != null) {
            getChildFragmentManager().beginTransaction().remove(popup).commit();
        }
        closePopupOnBack.setEnabled(false);
    }
}
