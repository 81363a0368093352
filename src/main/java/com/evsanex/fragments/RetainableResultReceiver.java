package com.evsanex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;

/**
 * Hears the answer of the request service on the main thread. The bundle handed to the listener
 * holds the request intent's extras plus "result" (success) or "error" (failure). An answer that
 * comes while no listener is attached is kept and handed to the next one attached.
 */
public class RetainableResultReceiver<T extends Parcelable> extends ResultReceiver {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = 1;

    private Listener<T> listener;

    private int keptCode;

    private Bundle kept;

    public RetainableResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }

    public void attach(Listener<T> listener) {
        this.listener = listener;
        if (listener != null && kept != null) {
            Bundle data = kept;
            kept = null;
            deliver(keptCode, data);
        }
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener == null) {
            keptCode = resultCode;
            kept = resultData;
        } else {
            deliver(resultCode, resultData);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(int resultCode, Bundle data) {
        if (resultCode == RESULT_SUCCESS) {
            listener.onSuccess(data, (T) data.getParcelable("result"));
        } else {
            listener.onError(data, data.getString("error"));
        }
    }

    public interface Listener<T> {
        void onSuccess(Bundle requestExtras, T result);

        void onError(Bundle requestExtras, String message);
    }
}
