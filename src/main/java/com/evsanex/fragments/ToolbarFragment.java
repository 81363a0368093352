package com.evsanex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evsanex.R;
import com.evsanex.activities.ToolbarActivityInterface;

/**
 * A screen with a header (layout toolbar_header: a title and one button, menu or back) that runs
 * its server requests through the request service. Results reach the listeners while the screen is
 * started; one that comes while it is stopped (in the back stack, or being recreated) is kept by its
 * receiver until the screen starts again. The receivers are kept in the saved state, so a
 * recreated screen still hears its requests.
 */
public abstract class ToolbarFragment extends Fragment {
    private static final String BACK_ACTION = "backAction";
    private static final String REQUESTS = "requests";

    private final SparseArray<RetainableResultReceiver.Listener<?>> listeners = new SparseArray<>();
    private final SparseArray<RetainableResultReceiver<?>> receivers = new SparseArray<>();
    private boolean started;

    public abstract static class Builder<T extends ToolbarFragment> {
        private final Bundle args = new Bundle();

        public Builder<T> withMenu() {
            args.putBoolean(BACK_ACTION, false);
            return this;
        }

        public Builder<T> withBack() {
            args.putBoolean(BACK_ACTION, true);
            return this;
        }

        public T build() {
            T fragment = createFragment();
            fragment.setArguments(args);
            return fragment;
        }

        protected abstract T createFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            SparseArray<Parcelable> saved = savedInstanceState.getSparseParcelableArray(REQUESTS);
            for (int i = 0; saved != null && i < saved.size(); i++) {
                // Only a state kept in memory holds the receivers themselves; a parcelled one
                // lost its requests with the process.
                if (saved.valueAt(i) instanceof RetainableResultReceiver) {
                    receivers.put(saved.keyAt(i), (RetainableResultReceiver<?>) saved.valueAt(i));
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button button = view.findViewById(R.id.headerButton);
        if (button != null) {
            boolean backAction = getArguments() != null && getArguments().getBoolean(BACK_ACTION);
            button.setText(backAction ? R.string.header_back : R.string.header_menu);
            button.setOnClickListener(v -> onHeaderButtonClicked(backAction));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // A kept result is handed over at once and ends its request: walk a copy.
        SparseArray<RetainableResultReceiver<?>> running = receivers.clone();
        for (int i = 0; i < running.size(); i++) {
            attach(running.keyAt(i), running.valueAt(i));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        for (int i = 0; i < receivers.size(); i++) {
            receivers.valueAt(i).attach(null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSparseParcelableArray(REQUESTS, receivers);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.headerTitle)).setText(title);
    }

    public View findViewById(int id) {
        return getView().findViewById(id);
    }

    protected void onHeaderButtonClicked(boolean backAction) {
        ToolbarActivityInterface activity = (ToolbarActivityInterface) getActivity();
        if (backAction) {
            activity.closeCurrentScreen();
        } else {
            activity.openMenu();
        }
    }

    /** A request that failed (no answer from the server): the user sees why. */
    protected void baseErrorHandler(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
    }

    public <T extends Parcelable> void registerListener(int id, Class<T> responseClass,
            RetainableResultReceiver.Listener<T> listener) {
        listeners.put(id, listener);
    }

    public <T extends Parcelable> void runRequest(int id, Class<T> responseClass, Intent intent) {
        RetainableResultReceiver<T> receiver = new RetainableResultReceiver<>();
        receivers.put(id, receiver);
        if (started) {
            attach(id, receiver);
        }
        intent.putExtra("responseClass", responseClass.getName());
        intent.putExtra("resultReceiver", receiver);
        requireContext().startService(intent);
    }

    public boolean isProcessing(int id) {
        return receivers.get(id) != null;
    }

    @SuppressWarnings("unchecked")
    private <T extends Parcelable> void attach(int id, RetainableResultReceiver<?> receiver) {
        ((RetainableResultReceiver<T>) receiver).attach(new RetainableResultReceiver.Listener<T>() {
            @Override
            public void onSuccess(Bundle requestExtras, T result) {
                finished(id, receiver).onSuccess(requestExtras, result);
            }

            @Override
            public void onError(Bundle requestExtras, String message) {
                finished(id, receiver).onError(requestExtras, message);
            }
        });
    }

    /** Ends the request, so isProcessing is false inside its listener, and returns the listener. */
    @SuppressWarnings("unchecked")
    private <T extends Parcelable> RetainableResultReceiver.Listener<T> finished(int id,
            RetainableResultReceiver<?> receiver) {
        if (receivers.get(id) == receiver) {
            receivers.remove(id);
        }
        return (RetainableResultReceiver.Listener<T>) listeners.get(id);
    }
}
