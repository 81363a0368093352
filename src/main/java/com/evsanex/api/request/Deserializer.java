package com.evsanex.api.request;

/** Turns a response body into the response object. */
public interface Deserializer<T> {
    T deserialize(String data);
}
