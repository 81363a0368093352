package com.evsanex.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Owns the Volley queue that the server requests run on, and its disk cache. */
public class NetworkManager {

    private static NetworkManager instance;

    private final RequestCache cache;

    private final RequestQueue requestQueue;

    private NetworkManager(Context context) {
        // A folder of its own: the image queue of HLApplication keeps its cache in the cache dir.
        cache = new RequestCache(new File(context.getCacheDir(), "requests"));
        requestQueue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
        requestQueue.start();
    }

    /** Creates the queue on the first call; later calls may pass null. */
    public static synchronized NetworkManager get(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public RequestCache getCache() {
        return cache;
    }

    /** Volley's disk cache that remembers the keys put in it, so that all entries of a url can go. */
    public static class RequestCache extends DiskBasedCache {

        private final Set<String> keys = ConcurrentHashMap.newKeySet();

        RequestCache(File rootDirectory) {
            super(rootDirectory);
        }

        @Override
        public synchronized void put(String key, Entry entry) {
            super.put(key, entry);
            keys.add(key);
        }

        /** Drops every entry whose key holds the url (keys are the url, "<method>-<url>", plus suffixes). */
        public synchronized void clearCacheForUrl(String baseUrl) {
            for (String key : keys) {
                if (key.contains(baseUrl)) {
                    remove(key);
                    keys.remove(key);
                }
            }
        }
    }
}
