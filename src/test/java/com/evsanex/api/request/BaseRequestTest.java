/*
 * Checks that two secure GET requests to the same path, with only the query differing, get
 * different cache keys.
 */
package com.evsanex.api.request;

import static org.junit.Assert.assertNotEquals;

import com.evsanex.api.evsanex.model.LanguagesList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cache keys of the requests that RequestService builds. */
@RunWith(RobolectricTestRunner.class)
public class BaseRequestTest {

    @Test
    public void secureGetsOfOnePathWithOtherQueriesAreCachedApart() {
        XmlDeserializer<LanguagesList> deserializer = new XmlDeserializer<>(LanguagesList.class);
        // Only the language parameter differs, so equal keys would mean the query is dropped and
        // one language's response is served for the other.
        assertNotEquals(new BaseRequest<>("https://localhost/categories?lang=en", null, null, null, deserializer).getCacheKey(),
                new BaseRequest<>("https://localhost/categories?lang=ru", null, null, null, deserializer).getCacheKey());
    }
}
