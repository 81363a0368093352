package com.evsanex.api.request;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.evsanex.api.NetworkManager;
import com.evsanex.fragments.RetainableResultReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Runs the server request that an intent describes on NetworkManager's queue and answers through
 * the intent's "resultReceiver". Extras: "url", "body" (a form body: POST; absent: GET),
 * "responseClass" (class name of the Parcelable answer), "revised" (BaseRequest's revision check).
 */
public class RequestService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final ResultReceiver receiver = intent.getParcelableExtra("resultReceiver");
        final Bundle extras = new Bundle(intent.getExtras());
        extras.remove("resultReceiver");
        try {
            NetworkManager.get(this).getRequestQueue().add(createRequest(intent,
                    result -> answer(receiver, extras, RetainableResultReceiver.RESULT_SUCCESS, result, null, startId),
                    error -> answer(receiver, extras, RetainableResultReceiver.RESULT_ERROR, null, message(error), startId)));
        } catch (ClassNotFoundException e) {
            answer(receiver, extras, RetainableResultReceiver.RESULT_ERROR, null, e.toString(), startId);
        }
        return START_NOT_STICKY;
    }

    /** Runs the request and waits for its answer: for background threads only. */
    public static <T extends Parcelable> T execute(Context context, Intent intent) throws Exception {
        RequestFuture<T> future = RequestFuture.newFuture();
        NetworkManager.get(context).getRequestQueue().add(createRequest(intent, future, future));
        return future.get(60, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> BaseRequest<T> createRequest(Intent intent, Response.Listener<T> listener,
            Response.ErrorListener errorListener) throws ClassNotFoundException {
        Class<T> responseClass = (Class<T>) Class.forName(intent.getStringExtra("responseClass"));
        String body = intent.getStringExtra("body");
        BaseRequest<T> request = new BaseRequest<>(intent.getStringExtra("url"), body, listener, errorListener,
                new XmlDeserializer<>(responseClass));
        request.setRevisedRequest(intent.getBooleanExtra("revised", false));
        request.preBuild();
        // Volley's cache key of a plain-http POST leaves out the body, so form posts (logins,
        // purchase reports) always go to the server; so does a due revision check, which
        // BaseRequest marks with a "_force_inet" key.
        request.setShouldCache(body == null && !request.getCacheKey().endsWith("_force_inet"));
        return request;
    }

    private static String message(VolleyError error) {
        return error.networkResponse != null ? "HTTP " + error.networkResponse.statusCode : String.valueOf(error);
    }

    private void answer(ResultReceiver receiver, Bundle extras, int code, Parcelable result, String error, int startId) {
        if (result != null) {
            extras.putParcelable("result", result);
        }
        if (error != null) {
            extras.putString("error", error);
        }
        receiver.send(code, extras);
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
