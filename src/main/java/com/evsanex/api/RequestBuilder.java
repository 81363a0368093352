/*
 * Every public builder goes through createGetIntent or createPostIntent into createIntent, which
 * makes an Intent for RequestService with three extras: the full url, the body (null for a GET)
 * and the response class name. form turns alternating name and value strings into an encoded form,
 * and identity picks which user name the purchase calls send.
 */
package com.evsanex.api;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.PurchaseConfirmResponse;
import com.evsanex.api.login.AuthResponse;
import com.evsanex.api.model.PurchaseResponse;
import com.evsanex.api.request.RequestService;
import com.evsanex.user.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Intents for RequestService that talk to the app's server (R.string.server_url). Reads are GETs
 * with a query; what carries the user's data (accounts, purchase reports) is a POSTed form.
 */
public final class RequestBuilder {

    private RequestBuilder() {
    }

    public static Intent getLoginIntent(Context context, CredentialsManager credentials) {
        // credentials.fields is read directly as a package-private field; its alternating names
        // and values become the form as given.
        return createPostIntent(context, AuthResponse.class, "login", credentials.fields);
    }

    public static Intent getRegistrationIntent(Context context, CredentialsManager credentials) {
        return createPostIntent(context, AuthResponse.class, "register", credentials.fields);
    }

    public static Intent getPasswordRestoreIntent(Context context, String email) {
        return createPostIntent(context, AuthResponse.class, "restore", "email", email);
    }

    public static Intent getPurchaseConfirmIntent(Context context, String sku, String token) {
        return createPostIntent(context, PurchaseConfirmResponse.class, "purchase/confirm", "sku", sku, "token", token);
    }

    public static Intent getBookPurchaseIntent(Context context, User user, int bookId) {
        String[] identity = identity(user);
        // Price and currency go as 0; for a temporary user and book 5 the body is
        // user=<name>&user_field=temp_username&book_id=5&price=0.0&currency=0.
        return getBookPurchaseIntentNew(context, identity[0], identity[1], bookId, 0, 0);
    }

    /** user: the user's name or id; userField: which kind of name it is ("username", "facebook_id", "temp_username"). */
    public static Intent getBookPurchaseIntentNew(Context context, String user, String userField, int bookId,
            double price, int currency) {
        // String.valueOf of a double always has a decimal part: 2.99 stays "2.99" and 3 becomes
        // "3.0".
        return createPostIntent(context, PurchaseResponse.class, "purchase/book", "user", user, "user_field", userField,
                "book_id", String.valueOf(bookId), "price", String.valueOf(price), "currency", String.valueOf(currency));
    }

    public static Intent getBundlePurchaseIntent(Context context, String user, String userField, String sku,
            String soldAt, int currencyId, double price, String info) {
        return createPostIntent(context, PurchaseResponse.class, "purchase/bundle", "user", user, "user_field", userField,
                "sku", sku, "sold_at", soldAt, "currency", String.valueOf(currencyId), "price", String.valueOf(price),
                "info", info);
    }

    public static Intent getPurchaseSubscriptionIntentNew(Context context, String user, String userField, String token,
            double price, int currency, String soldAt, int months) {
        return createPostIntent(context, PurchaseResponse.class, "purchase/subscription", "user", user,
                "user_field", userField, "token", token, "price", String.valueOf(price),
                "currency", String.valueOf(currency), "sold_at", soldAt, "months", String.valueOf(months));
    }

    /** The address a subscriber downloads a book from; the server checks the subscription's token. */
    public static String constructBookUrlForSubscription(Context context, User user, int bookId, String elementId,
            String token) {
        String[] identity = identity(user);
        // The token goes in the query string here, since the result is a plain url and not an
        // intent.
        return context.getString(R.string.server_url) + "subscription/book?" + form("user", identity[0],
                "user_field", identity[1], "book_id", String.valueOf(bookId), "element", elementId, "token", token);
    }

    /** A GET of {@code <server_url><path>?<query>}; query holds names and values in turn. */
    public static Intent createGetIntent(Context context, Class<? extends Parcelable> responseClass, String path,
            String... query) {
        String url = context.getString(R.string.server_url) + path;
        // With no query no "?" is added, so getLanguagesIntent gives <server_url>languages; path
        // is appended with no separator of its own.
        return createIntent(context, responseClass, query.length == 0 ? url : url + "?" + form(query), null);
    }

    private static Intent createPostIntent(Context context, Class<? extends Parcelable> responseClass, String path,
            String... fields) {
        // The url carries no query; every field goes into the body.
        return createIntent(context, responseClass, context.getString(R.string.server_url) + path, form(fields));
    }

    private static Intent createIntent(Context context, Class<? extends Parcelable> responseClass, String url,
            String body) {
        // Only the class name travels, as a string extra; the signature requires the class to be
        // Parcelable.
        return new Intent(context, RequestService.class)
                .putExtra("url", url)
                .putExtra("body", body)
                .putExtra("responseClass", responseClass.getName());
    }

    /** The user's name and its kind, as the purchase reports send them; a user not logged in has a temporary name. */
    private static String[] identity(User user) {
        // A null identity value is the only case that falls back to the temporary name; otherwise
        // the value and type come from the user as they are.
        if (user.getIdentityValue() == null) {
            return new String[] {user.getTempUserName(), "temp_username"};
        }
        return new String[] {user.getIdentityValue(), user.getIdentityType()};
    }

    /**
     * pairs must have an even length, or pairs[i + 1] runs off the end at the last name. Names go
     * as given, values are URL-encoded as UTF-8 with spaces as "+", and a null value gives
     * "name=". Example: form("lang", "en", "page", "2") gives "lang=en&page=2"; no pairs give "".
     */
    private static String form(String... pairs) {
        StringBuilder form = new StringBuilder();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(pairs[i + 1] == null ? "" : URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this line is not expected to
            // be reached.
            throw new AssertionError(e);
        }
        return form.toString();
    }
}
