package com.evsanex.api.request;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** The revision that a revised answer carries on its root element: {@code <categories revision="3">}. */
public class CachedResponse {

    @XStreamAsAttribute
    private long revision;

    public long getRevision() {
        return revision;
    }
}
