/*
 * A Volley request that sends GET when the body is empty and POST otherwise, asks for gzip,
 * decodes the reply as UTF-8 and turns it into a Parcelable through the supplied Deserializer. The
 * flags set before queueing choose both the cache key and how long the stored entry lives. For a
 * revised request, preBuild must run before the request is sent: it decides from the stored
 * revision and its age whether to force a network fetch. When a fetch is forced, processResponse
 * reads the revision from the reply, clears cached entries for the URL if the revision changed,
 * and records the new revision.
 */
package com.evsanex.api.request;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.evsanex.CacheManager;
import com.evsanex.HLApplication;
import com.evsanex.api.NetworkManager;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BaseRequest<T extends Parcelable> extends Request<T> {

    public static final String LOG_TAG = "BaseRequest";

    /**
     * Maximum age of a stored revision; once it is older, preBuild forces a fresh network fetch.
     */
    private static final long CACHE_LIFE_TIME = DateUtils.DAY_IN_MILLIS; // 24 hours

    /** Charset for request and response bodies. */
    private static final String PROTOCOL_CHARSET = "utf-8";

    private final Deserializer<T> deserializer;

    private final Response.Listener<T> listener;

    private final String baseUrl;

    private final String requestBody;

    /**
     * Default true: an ordinary response is cached for one minute unless this is turned off.
     */
    private boolean useCache = true;

    private boolean revisedRequest;

    /**
     * Set only by preBuild; processResponse reads the revision from the reply only when this and
     * revisedRequest are both true.
     */
    private boolean updateRevisionNeeded;

    /**
     * Set only by preBuild together with updateRevisionNeeded; it switches getCacheKey to a
     * separate key.
     */
    private boolean forceInet;

    private boolean useCacheOnlyForOffline;

    BaseRequest(String url, String body, Response.Listener<T> listener, Response.ErrorListener errorListener,
            Deserializer<T> deserializer) {
        // A null or empty body selects GET; any other body selects POST.
        this(TextUtils.isEmpty(body) ? Method.GET : Method.POST, url, body, listener, errorListener, deserializer);
    }

    BaseRequest(int method, String url, String body, Response.Listener<T> listener, Response.ErrorListener errorListener,
            Deserializer<T> deserializer) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = body;
        this.deserializer = deserializer;
        this.baseUrl = Uri.parse(url).buildUpon().clearQuery().build().toString();

        // Checked after the fields are assigned, so a null deserializer still throws before the
        // request can be used.
        if (deserializer == null) {
            throw new NullPointerException("Deserializer can not be null");
        }
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public void setUseCacheOnlyForOffline(boolean useCacheOnlyForOffline) {
        this.useCacheOnlyForOffline = useCacheOnlyForOffline;
    }

    public void setRevisedRequest(boolean revisedRequest) {
        this.revisedRequest = revisedRequest;
    }

    @Override
    public String getCacheKey() {
        // A forced revised fetch uses its own key, so its response is stored apart from entries
        // under the normal key.
        if (revisedRequest && forceInet) {
            return getSimpleCacheKey() + "{*+-_-+*}_force_inet";
        } else {
            return getSimpleCacheKey() + (useCacheOnlyForOffline ? "{*+-_-+*}_only_for_offline" : "{*+-_-+*}");
        }
    }

    private String getSimpleCacheKey() {
        // For https URLs the key is the URL plus the body, so POSTs with different bodies get
        // different keys; other URLs use Volley's default key.
        if (baseUrl.startsWith("https")) {
            return getUrl() + "?" + requestBody;
        } else {
            return super.getCacheKey();
        }
    }

    public void preBuild() {
        boolean hasConnection = AndroidUtils.hasConnection(HLApplication.get());
        // Offline, or for a non-revised request, both flags stay false and the normal cache key is
        // used.
        if (hasConnection && revisedRequest) {
            // A stored revision of 0 is taken to mean no revision is known yet, so the network is
            // forced.
            if (CacheManager.getRevisionForUrl(baseUrl) == 0) {
                updateRevisionNeeded = true;
                forceInet = true;
            } else {
                Date revisionDate = CacheManager.getRevisionDate(baseUrl);
                // E.g. a revision stored 25 hours ago exceeds the 24-hour limit and forces a
                // fetch; one stored 23 hours ago does not.
                if ((new Date().getTime() - revisionDate.getTime()) > CACHE_LIFE_TIME) {
                    updateRevisionNeeded = true;
                    forceInet = true;
                }
            }
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Log.d(LOG_TAG, "Response code: " + response.statusCode);
        String responseString;
        try {
            byte[] responseData = response.data;
            try {
                // If decompression throws, responseData keeps the raw bytes, so an uncompressed
                // body is still decoded.
                responseData = Utils.decompressGzip(response.data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            responseString = new String(responseData, PROTOCOL_CHARSET);
            Log.d(LOG_TAG, "parse url: " + getUrl());

            // Runs before deserializing, so the revision record is updated before the listener
            // gets the object.
            processResponse(responseString);
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset; processResponse is skipped on this path.
            responseString = new String(response.data);
            Log.d(LOG_TAG, "UnsupportedEncodingException response: " + responseString);
        }

        T object = deserializer.deserialize(responseString);

        return Response.success(object, createCacheEntry(response, useCache, useCacheOnlyForOffline, revisedRequest));
    }

    private void processResponse(String responseString) {
        // The same body is parsed a second time as a CachedResponse XML to read its revision. Any
        // failure is only logged, so the main response still succeeds.
        if (revisedRequest && updateRevisionNeeded) {
            try {
                XmlDeserializer<CachedResponse> deserializer = new XmlDeserializer<>(CachedResponse.class);
    
                CachedResponse cachedResponse = deserializer.deserialize(responseString);
    
                long revision = cachedResponse.getRevision();
                Date lastUpdated = new Date();
    
                // A revision that differs from the stored one clears every cached entry for
                // baseUrl before the new revision is saved.
                if (revision != CacheManager.getRevisionForUrl(baseUrl)) {
                    NetworkManager.get(null).getCache().clearCacheForUrl(baseUrl);
                }
    
                CacheManager.storeRevisionInfo(baseUrl, lastUpdated, revision);
            } catch (Exception e ) {
                System.out.println("processResponse Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<> ();
        // Pairs with the decompressGzip call in parseNetworkResponse.
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        return headers;
    }

    private static Cache.Entry createCacheEntry(NetworkResponse response, boolean useCache,
            boolean useCacheOnlyForOffline, boolean revisedRequest) {

        Cache.Entry entry = new Cache.Entry();
        long now = System.currentTimeMillis();

        long ttl;
        // Offline-only and revised entries live about ten years (3650 × 86,400,000 ms =
        // 315,360,000,000). Other entries live one minute when caching is on, or expire at once
        // with a ttl of 0.
        if (useCacheOnlyForOffline || revisedRequest) {
            // 3650 days
            ttl = 315360000000L;
        } else {
            ttl = useCache ? DateUtils.MINUTE_IN_MILLIS : 0;
        }

        // Raw bytes are stored; Volley feeds cache hits back through parseNetworkResponse, where
        // they are decompressed again.
        entry.data = response.data;
        entry.ttl = ttl + now;
        // With softTtl equal to ttl, the entry is never treated as needing a refresh before it
        // fully expires.
        entry.softTtl = entry.ttl;
        entry.serverDate = now;
        entry.responseHeaders = response.headers;
        return entry;
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body means no body is sent, as for GET.
            return requestBody == null ? null : requestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

}
