/*
 * Decodes the image as ImageRequest does, then replaces the cache entry's expiry so Volley serves
 * the bitmap from cache for seven days after download.
 */
package com.evsanex.utils;

import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;

/**
 * An ImageRequest whose image stays in the request queue's cache for a week, whatever cache
 * headers the server sent.
 */
public class CachedImageRequest extends ImageRequest {
    private static final long CACHE_TIME = DateUtils.WEEK_IN_MILLIS;

    public CachedImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                              ImageView.ScaleType scaleType, Bitmap.Config decodeConfig,
                              Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        Response<Bitmap> parsed = super.parseNetworkResponse(response);
        // A failed decode is returned untouched, so errors are never cached.
        if (!parsed.isSuccess()) {
            return parsed;
        }
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        // parseCacheHeaders can return null when the headers forbid caching. An entry is then
        // built from the raw body and headers so the expiry override still applies.
        if (entry == null) {
            entry = new Cache.Entry();
            entry.data = response.data;
            entry.responseHeaders = response.headers;
        }
        entry.ttl = System.currentTimeMillis() + CACHE_TIME;
        // ttl is an absolute time. Giving softTtl the same value means no background refresh
        // happens before the hard expiry.
        entry.softTtl = entry.ttl;
        return Response.success(parsed.result, entry);
    }
}
