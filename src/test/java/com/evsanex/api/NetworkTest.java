/*
 * Sends real request intents through RequestService to the local server and reads the answers back
 * through a RetainableResultReceiver. The tests cover error delivery with the request's own
 * extras, cache clearing when the server's revision changes, gzip-compressed bodies kept
 * compressed in the cache, and answers that arrive before a listener is attached.
 */
package com.evsanex.api;

import static com.evsanex.AppTestHelper.app;
import static com.evsanex.AppTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.evsanex.AppTestHelper;
import com.evsanex.CacheManager;
import com.evsanex.R;
import com.evsanex.api.evsanex.HLRequestBuilder;
import com.evsanex.api.evsanex.model.LanguagesList;
import com.evsanex.api.login.AuthResponse;
import com.evsanex.fragments.RetainableResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** Requests from the app's callers through RequestService and BaseRequest to the server stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void requestErrorReachesOnErrorWithTheRequestsExtras() {
        AppTestHelper.startServer();
        // An unknown path yields a 404, and the "attempt" extra put on the request comes back in
        // the error callback's extras.
        Answer answer = run(RequestBuilder.createGetIntent(app(), AuthResponse.class, "no/such/path")
                .putExtra("attempt", 2));
        assertEquals("HTTP 404", answer.error);
        assertEquals(2, answer.extras.getInt("attempt"));
    }

    @Test
    public void changedRevisionClearsTheCachedListsAndAnUnchangedOneKeepsThem() {
        AppTestHelper.startServer();
        String url = app().getString(R.string.server_url) + "categories";
        run(HLRequestBuilder.getCategoriesIntent(app(), "en")); // no revision yet: checked
        assertEquals(3, CacheManager.getRevisionForUrl(url)); // library.txt's revision
        run(HLRequestBuilder.getCategoriesIntent(app(), "ru")); // fresh revision: cached
        // The cache key as the request cache stores it: the URL with its query, followed by a
        // fixed suffix.
        String ruKey = url + "?lang=ru{*+-_-+*}";
        NetworkManager.RequestCache cache = NetworkManager.get(null).getCache();
        assertNotNull(cache.get(ruKey));

        CacheManager.storeRevisionInfo(url, new Date(0), 3); // a day old: checked again
        run(HLRequestBuilder.getCategoriesIntent(app(), "en"));
        // The server still reports revision 3, equal to the stored one, so the ru entry survives
        // the check.
        assertNotNull(cache.get(ruKey));

        // Stored revision 2 differs from the server's 3, so the next request clears the cached ru
        // list and stores 3.
        CacheManager.storeRevisionInfo(url, new Date(0), 2);
        run(HLRequestBuilder.getCategoriesIntent(app(), "en"));
        assertNull(cache.get(ruKey));
        assertEquals(3, CacheManager.getRevisionForUrl(url));
    }

    @Test
    public void gzippedAnswerIsDecoded() {
        AppTestHelper.startServer();
        Answer answer = run(HLRequestBuilder.getLanguagesIntent(app()));
        // The parsed answer is readable text, so the response was decompressed before parsing.
        assertEquals("Русский", ((LanguagesList) answer.result).getLang("ru").getName());
        byte[] body = NetworkManager.get(null).getCache()
                .get(app().getString(R.string.server_url) + "languages{*+-_-+*}").data;
        // The cached bytes are still compressed. The & 0xff masks stop the sign extension of byte
        // 0x8b (-117), so 0x1f << 8 | 0x8b gives 0x1f8b.
        assertEquals(0x1f8b, (body[0] & 0xff) << 8 | (body[1] & 0xff)); // gzip's magic number
    }

    @Test
    public void answerBeforeAttachIsHandedOverOnAttach() {
        RetainableResultReceiver<Parcelable> receiver = new RetainableResultReceiver<>();
        Bundle sent = new Bundle();
        sent.putString("error", "HTTP 500");
        // The error is sent while no listener is attached. Idling delivers it, and the receiver
        // keeps it.
        receiver.send(RetainableResultReceiver.RESULT_ERROR, sent);
        AppTestHelper.idle();
        Answer answer = new Answer();
        // Attaching hands the kept answer to the new listener at once.
        receiver.attach(answer);
        assertEquals("HTTP 500", answer.error);
    }

    /** Starts the request as PurchaseManager does and waits for its answer. */
    private static Answer run(Intent intent) {
        // Attached before the service starts so the answer goes straight to the listener.
        RetainableResultReceiver<Parcelable> receiver = new RetainableResultReceiver<>();
        Answer answer = new Answer();
        receiver.attach(answer);
        app().startService(intent.putExtra("resultReceiver", receiver));
        // Both callbacks set extras, so non-null extras mean that either answer has arrived.
        assertTrue(await(() -> answer.extras != null));
        return answer;
    }

    private static class Answer implements RetainableResultReceiver.Listener<Parcelable> {
        Bundle extras;
        Parcelable result;
        String error;

        @Override
        public void onSuccess(Bundle requestExtras, Parcelable result) {
            this.result = result;
            extras = requestExtras;
        }

        @Override
        public void onError(Bundle requestExtras, String message) {
            error = message;
            extras = requestExtras;
        }
    }
}
