/*
 * Connects the app's purchase flows (paid and free books, category bundles, subscriptions and ad
 * removal) to Google Play Billing and to the app's server. Server calls are Intents started as
 * services, each carrying a RetainableResultReceiver under "resultReceiver" that reports back
 * through a Listener. Local databases keep pending sale records, cached prices and book
 * transactions, and the constructor and setup() resend anything still pending. setup() must
 * succeed before category purchases and price queries do anything, because the connected flag
 * gates them. Results reach registered StatusListeners through the fire methods.
 */
package com.evsanex.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.CategoryInfo;
import com.evsanex.api.evsanex.model.PurchaseConfirmResponse;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.LocalBookInfo;
import com.evsanex.api.model.PurchaseResponse;
import com.evsanex.billing.BillingService;
import com.evsanex.billing.PurchaseCallback;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class PurchaseManager {
    private static final String LOG_TAG = PurchaseManager.class.getSimpleName();
    /**
     * Product id of the Play Billing static test purchase. updatePrices consumes any owned
     * purchase that holds it, so it can be bought again.
     */
    private static final String SKU_ANDROID_TEST_PURCHASE_GOOD = "android.test.purchased";
    private static final int REQUEST_CODE = 12311;

    /**
     * Key of the boolean in the PREFS_NAME preferences that marks ads as removed. updatePrices
     * also compares it against purchased SKU ids.
     */
    public static final String ADS_REMOVED = "adsRemoved";

    /**
     * When true, isAdsRemoved reports false whatever the stored flag says.
     */
    private static final boolean DEBUG = false;

    /**
     * Price tiers read from the sku_items resource in the constructor, in resource order. Each
     * pairs a SKU id with a whole-number USD price and is used to pick a tier for a book price.
     */
    private final List<PurchaseItem> consumablePurchaseItems = new ArrayList<>();


    /**
     * Set when requestConsumablePurchasesPrices runs before billing connects. setup() reads it to
     * choose between the full tier refresh and the minimal refresh.
     */
    private boolean requestOnConnect;
    /**
     * SKU details from the last successful query in updatePrices. getPrice returns an empty string
     * while this is null.
     */
    private List<SkuDetails> lastSkuDetails;
    /**
     * Set only by setup() on an OK billing result and cleared only by destroy(). A disconnect
     * leaves it unchanged.
     */
    private boolean connected;


    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a fire method is looping. Each
     * loop sees a snapshot taken when it starts.
     */
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
    private final Context context;
    private final PurchasesDB purchasesDB = new PurchasesDB();
    private final PricesDb pricesDb = new PricesDb();
    private final UserBooksDb booksDb;
    private BillingService billingService;
    private SubscriptionManager subscriptionManager;
    public static final String PREFS_NAME = "purchase";
    /**
     * Intent extra that carries the remaining retry count of a confirmation request. The confirm
     * listeners read it back from the returned Bundle.
     */
    public static final String RETRIES = "retries";



    /**
     * Gives Utils.getNearestValue the USD price of each tier, so tiers are compared by price.
     */
    private Utils.Mapper<PurchaseItem> puMapper = new Utils.Mapper<PurchaseItem>() {
        @Override
        public int map(PurchaseItem purchaseItem) {
            return purchaseItem.getUsdPrice();
        }
    };

    /**
     * Construction has side effects: it parses the tiers and then at once restarts server requests
     * for every pending book, bundle and subscription record. Tiers must be parsed before any
     * price or tier lookup runs.
     */
    public PurchaseManager(Context context) {
        this.context = context;
        booksDb = new UserBooksDb(context);
        billingService = new BillingService();
        subscriptionManager = new SubscriptionManager(context, pricesDb);
        parseConsumablePurchases();

        checkIfPurchasesDbNotEmpty();
        checkIfPurchasesBundleDbNotEmpty();
        checkIfSubsDbNotEmpty();
     }

    private void checkIfSubsDbNotEmpty() {
        subscriptionManager.checkIfSubsDbNotEmpty();
    }


    /**
     * Resends each bundle sale record that runCategoryRequestOnServer saved. Errors are only
     * printed, and the success callback here does nothing.
     */
    private void checkIfPurchasesBundleDbNotEmpty() {
        List<PurchaseBundleData> mPurchases = purchasesDB.checkIfPurchasesBundleDbNotEmpty();

        if (mPurchases != null && mPurchases.size() > 0) {

            for (PurchaseBundleData d: mPurchases) {
                Intent i = RequestBuilder.getBundlePurchaseIntent(context,
                        d.getUser(), d.getUserField(),
                        d.getInAppPurchaseId(), d.getSoldAt(), d.getCurrencyId(), d.getPrice(),
                        d.getInfo());

                // The receiver rides in the Intent so the started service can report the outcome
                // back to this attached listener.
                RetainableResultReceiver mReceiver = new RetainableResultReceiver();
                mReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {

                    @Override
                    public void onError(Bundle requestBundle, String message) {
                        System.out.println("checkIfPurchasesBundleDbNotEmpty error: " + message);
                    }

                    @Override
                    public void onSuccess(Bundle resultBundle, PurchaseResponse infoResponse) {}
                });

                i.putExtra("resultReceiver", mReceiver);


                context.startService(i);

            }

        }
    }

    /**
     * Resends each per-book sale record that runRequestOnPurchase saved, with the same identity,
     * price and currency. Errors are only printed.
     */
    private void checkIfPurchasesDbNotEmpty() {
        List<PurchaseData> mPurchases = purchasesDB.checkIfPurchasesDbNotEmpty();

        if (mPurchases != null && mPurchases.size() > 0) {

            for (PurchaseData d: mPurchases) {
                Intent i = RequestBuilder.getBookPurchaseIntentNew(context,
                        d.getUser(), d.getUserField(),
                        d.getBookId(), d.getPrice(), d.getCurrencyId());

                RetainableResultReceiver mReceiver = new RetainableResultReceiver();
                mReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {

                    @Override
                    public void onError(Bundle requestBundle, String message) {
                        System.out.println("checkIfPurchasesDbNotEmpty error: " + message);
                    }

                    @Override
                    public void onSuccess(Bundle resultBundle, PurchaseResponse infoResponse) {}
                });

                i.putExtra("resultReceiver", mReceiver);

                context.startService(i);

            }

        }
    }


    /**
     * Connects billing. On an OK result it marks the manager connected and refreshes prices: the
     * full tier and subscription refresh if it was requested before the connection, otherwise
     * updatePrices with no consumable SKUs. That call still queries subscription SKUs and
     * reconciles owned purchases. Then it resends books bought on Google but not yet stored on the
     * server. A non-OK result leaves connected false and does nothing else.
     */
    public void setup() {
        billingService.initialize(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    connected = true;
                    if (requestOnConnect) {
                        requestConsumablePurchasesPrices();
                    } else {
                        updatePrices(new ArrayList<String>());
                    }

                    storeOnServer();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }


    /**
     * Only clears the connected flag. billingService is not called here.
     */
    public void destroy() {
        connected = false;
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Picks the tier whose USD price is nearest to the given price, with Utils.getNearestValue
     * comparing through puMapper.
     */
    public PurchaseItem getAppropriatePurchaseItem(int appropriatePrice) {
        return Utils.getNearestValue(consumablePurchaseItems, appropriatePrice, puMapper);
    }

    /**
     * The outcome reaches listeners only as subscriptionPurchased or subscriptionFailed events.
     */
    public void purchaseSubscription(final Activity act, final Subscription subscription) {
        subscriptionManager.purchaseSubscription(act, billingService, subscription, new PurchaseCallback() {
            @Override
            public void onItemPurchased(BillingResult billingResult, Purchase purchase) {
                firePurchaseFinished(subscription);
            }

            @Override
            public void onPurchaseFailed(int responseCode) {
                firePurchaseFailed(subscription);
            }
        });
    }

    /**
     * Free books skip Play billing. The book is marked bought locally, sent to the server with
     * "freeBook" as the tier label and 3 retries, and listeners hear of success at once. A paid
     * book is billed at the tier nearest its price.
     */
    public void purchaseBook(Activity launcher, FullBookInfo bookInfo) {
        if (bookInfo.isFree()) {
            booksDb.storeBookPurchasedOnGoogle(bookInfo.getId());
            runRequestOnServer(bookInfo.getId(), "freeBook", 3);
            firePurchaseFinished(bookInfo);
        } else {
            purchaseBook(launcher, bookInfo, getAppropriatePurchaseItem(bookInfo.getPrice()));
        }
    }




    /**
     * Returns silently when not connected, with no listener callback. A non-null purchase is
     * confirmed on the server, and the confirmation listener decides success or failure. The sale
     * is also recorded and posted. A null purchase or a billing failure fires categoryFailed.
     */
    public void purchaseHLCategory(Activity act, final Category category) {
        if (!isConnected()) {
            return;
        }

        billingService.purchaseInAppItem(act, category.getInAppProductId(), new PurchaseCallback() {

            @Override
            public void onItemPurchased(BillingResult billingResult, final Purchase purchase) {
                if (purchase != null) {



                    trackHLCategoryGoogleOk(category);

                    // Despite the variable name, this is the purchase token. It is what the
                    // confirmation request sends and what retries resend.
                    final String originalJson = purchase.getPurchaseToken();

                    verifyPurchaseOnServer(category.getInAppProductId(), originalJson,
                            new CategoryPurchaseConfirmListener(category,
                                    category.getInAppProductId(), originalJson), 3);

                    runCategoryRequestOnServer(category, purchase);
                } else {
                    firePurchaseFailed(category);
                }
            }

            @Override
            public void onPurchaseFailed(int responseCode) {
                firePurchaseFailed(category);
            }
        });
    }

    /**
     * Posts one bundle sale per SKU in the purchase. When the user has no identity value, the
     * temporary user name is sent with the type "temp_username". Each record is stored before its
     * request starts, so the constructor can resend it later.
     */
    private void runCategoryRequestOnServer(final Category category, Purchase purchase) {
        final String userField, user;

        userField = User.get().getIdentityValue();
        user = User.get().getIdentityType();

        String t_u = null, t_ut = null;

        if (userField == null) {
            t_u = User.get().getTempUserName();
            t_ut = "temp_username";
        } else {
            t_u = userField;
            t_ut = user;
        }

        // Turns the purchase time in milliseconds into "yyyy-MM-dd HH:mm:ss" text, using the
        // device's default time zone.
        final String soldAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(purchase.getPurchaseTime());


        for (String sku: purchase.getSkus()) {

            // Price and currency come from pricesDb, so they are whatever was cached for this SKU
            // by the last price refresh.
            purchasesDB.storePurchaseBundleData(category.getInAppProductId(), soldAt, pricesDb.getRawPrice(sku),
                    pricesDb.getCurrency(sku), purchase.getDeveloperPayload(), AndroidUtils.getPackageVersion(context),
                    t_u, t_ut);

            Intent i = RequestBuilder.getBundlePurchaseIntent(context,
                    t_u, t_ut, sku, soldAt, pricesDb.getCurrency(sku), pricesDb.getRawPrice(sku), purchase.getDeveloperPayload());

            RetainableResultReceiver mReceiver = new RetainableResultReceiver();
            mReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {

                @Override
                public void onError(Bundle requestBundle, String message) {
                    System.out.println("runCategoryRequestOnServer error: " + message);
                }

                @Override
                public void onSuccess(Bundle resultBundle, PurchaseResponse infoResponse) {}
            });

            i.putExtra("resultReceiver", mReceiver);


            context.startService(i);

        }
    }


    /**
     * Ignored when not connected. Unlike requestConsumablePurchasesPrices, the request is not
     * deferred until the connection.
     */
    public void requestNewPrices(List<String> skus) {
        if (!isConnected()) {
            return;
        }

        updatePrices(skus);
    }



    /**
     * Varargs form of the list overload, with the same connected check.
     */
    public void requestNewPrices(String... skus) {
        if (!isConnected()) {
            return;
        }

        updatePrices(Arrays.asList(skus));
    }

    /**
     * Before connection it only sets requestOnConnect, and setup() calls this again. Once
     * connected, it skips the query when cached prices exist, are under a day old and this is not
     * the first run. The "skip" preference defaults to true, so the first run always proceeds and
     * then stores false. The update date is stamped before the query is sent, not on its result.
     */
    public void requestConsumablePurchasesPrices() {
        if (!isConnected()) {
            requestOnConnect = true;
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("price_update", Context.MODE_PRIVATE);
        boolean isFirstLaunch = preferences.getBoolean("skip", true);
        if (!pricesDb.isEmpty() && !pricesDb.lastUpdateOverOneDay() && !isFirstLaunch) {
            return;
        }
        preferences.edit().putBoolean("skip", false).apply();

        List<String> consumableSkus = new ArrayList<>();

        for (PurchaseItem item : consumablePurchaseItems) {
            consumableSkus.add(item.getSkuId());
        }

        for (Subscription subscription : subscriptionManager.getSubscriptions()) {
            consumableSkus.add(subscription.getSku());
        }

        pricesDb.setLastUpdatedDate();
        requestNewPrices(consumableSkus);

    }

    /**
     * Answers from the local purchase database only, with no billing or server call.
     */
    public boolean isCategoryPurchased(Category category) {
        return purchasesDB.existsBundle(category.getInAppProductId());
    }

    public boolean isCategoryPurchased(CategoryInfo categoryInfo) {
        return purchasesDB.existsBundle(categoryInfo.getPurchaseId());
    }


    /**
     * Formats the currency code directly followed by the price in units: 1990000 micros becomes
     * "1.99", giving for example "USD1.99". String.format uses the default locale, so the decimal
     * separator can differ. Returns "" when no details were loaded or none match the product.
     */
    public String getPrice(Category cat) {
        if (lastSkuDetails == null) {
            return "";
        } else {
            SkuDetails price = billingService.getSkuDetailsForPurchaseId(cat.getInAppProductId(), lastSkuDetails);
            if (price == null) {
                return "";
            } else {
                return price.getPriceCurrencyCode() + String.format("%.2f", price.getPriceAmountMicros() / 1000000d);
            }
        }
    }

    /**
     * Free books show their localized label. Paid books show the cached price string of the
     * nearest tier's SKU, so the result depends on an earlier price refresh.
     */
    public String getBookPrice(FullBookInfo info) {
        if (info.isFree()) {
            return info.getPriceLabels().getLocalizedPrice(HLApplication.get());
        }
        PurchaseItem purchaseItem = getAppropriatePurchaseItem(info.getPrice());
        return pricesDb.getPrice(purchaseItem.getSkuId());
    }

    /**
     * The start is tracked and the transaction stored locally before the billing flow opens. After
     * Google reports success, the token is verified on the server and the sale is posted
     * separately, each with 3 retries. Listeners hear of success only from
     * BookPurchaseConfirmListener, after verification. Billing failure fires bookFailed directly.
     */
    private void purchaseBook(final Activity launcher, final FullBookInfo bookInfo, final PurchaseItem purchaseItem) {

        trackBookPurchaseStarted(bookInfo, purchaseItem);
        booksDb.storeBookStartedPurchase(bookInfo, purchaseItem);
        billingService.purchaseInAppItem(launcher, purchaseItem.getSkuId(), new PurchaseCallback() {
            @Override
            public void onItemPurchased(BillingResult billingResult, Purchase purchase) {
                trackBookPurchaseSuccessFromGoogle(purchaseItem, bookInfo);

                BookPurchaseConfirmListener listener = new BookPurchaseConfirmListener(purchase, bookInfo, purchaseItem);
                verifyPurchaseOnServer(purchaseItem.getSkuId(), purchase.getPurchaseToken(), listener, 3);

                runRequestOnPurchase(bookInfo.getId(), purchaseItem.getSkuId(), 3);

            }

            @Override
            public void onPurchaseFailed(int responseCode) {

                firePurchaseFailed(bookInfo);
            }
        });
    }




    /**
     * Returns the first purchase whose SKU list holds the SKU. Returns null when the list is null
     * or nothing matches.
     */
    private Purchase getPurchasedItem(List<Purchase> purchases, String sku) {
        if (purchases == null) {
            return null;
        }

        for (Purchase p : purchases) {
            for (String s : p.getSkus()) {
                if (s.equals(sku)) {
                    return p;
                }
            }

        }
        return null;
    }

    /**
     * The flag is written by purchaseAdsRemoving, by updatePrices and by
     * CategoryPurchaseConfirmListener.
     */
    public boolean isAdsRemoved() {
        if (DEBUG) {
            return false;
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getBoolean(ADS_REMOVED, false);
        }
    }

    /**
     * No connected check here, unlike category purchases. Only a non-null purchase in the
     * PURCHASED state stores the flag, so a pending purchase is reported as a failure.
     */
    public void purchaseAdsRemoving(final Activity act) {
            billingService.purchaseInAppItem(act, context.getString(R.string.no_ads_purchase),  new PurchaseCallback() {
                @Override
                public void onItemPurchased(BillingResult billingResult, Purchase purchase) {
                    if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        fireAdsPurchaseFailed();
                        return;
                    }
                    SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean(ADS_REMOVED, true).apply();
                    fireAdsRemovePurchased();
                }

                @Override
                public void onPurchaseFailed(int responseCode) {
                    fireAdsPurchaseFailed();
                }
            });
    }



    /**
     * Analytics event sent after Google reports a book purchase, labelled with the book id, title
     * and tier SKU.
     */
    private void trackBookPurchaseSuccessFromGoogle(PurchaseItem purchaseItem, FullBookInfo bookInfo) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Purchase_Success_From_Google")
                .set("KIOSK_Tier", purchaseItem.getSkuId())
                .setLabel("id: " + bookInfo.getId() + " name: " + bookInfo.getTitle())
                .build());
    }


    private void trackBookPurchaseStarted(FullBookInfo fullBookInfo, PurchaseItem purchaseItem)
    {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KIOSK_Book_Purchase_Start")
                .set("KIOSK_Tier", purchaseItem.getSkuId())
                .setLabel("id: " + fullBookInfo.getId() + " name: " + fullBookInfo.getTitle())
                .build());
    }


    /**
     * Sent only when the server's confirmation result is "Error". The result argument is not part
     * of the event.
     */
    private void trackBookPurchaseFailed(FullBookInfo fullBookInfo, PurchaseItem purchaseItem, String result)
    {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Book_Purchase_Denied")
                .set("KIOSK_Tier", purchaseItem.getSkuId())
                .setLabel("id: " + fullBookInfo.getId() + " name: " + fullBookInfo.getTitle())
                .build());
    }


    private void trackHLCategoryGoogleOk(Category category)
    {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("HL_Category_Purchase_Confirmation_Ok")
                .setLabel("Category name: " + category.getName())
                .build());
    }
    /**
     * Sent when category confirmation returns "Error"; the event carries the category name only.
     */
    private void trackHLCategoryFailed(Category category, String result)
    {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Category_Purchase_Denied")
                .setLabel("Category name: " + category.getName())
                .build());
    }


    /**
     * Logs an analytics event, then posts the book purchase for the current user. On error it
     * calls itself with one fewer retry, so a start of 3 allows up to four attempts. Success
     * removes the local book transaction.
     */
    private void runRequestOnServer(final int bookId, final String skuId, final int retries) {
        HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("KISOK_Book_Purchase_Store_On_Server")
                .set("KIOSK_Tier", skuId)
                .setLabel("Book id: " + bookId)
                .build());

        Intent i = RequestBuilder.getBookPurchaseIntent(context, User.get(), bookId);

        RetainableResultReceiver mReceiver = new RetainableResultReceiver();
        mReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {

            @Override
            public void onError(Bundle requestBundle, String message) {
                if (retries > 0) {
                    runRequestOnServer(bookId, skuId, retries - 1);
                }
            }

            @Override
            public void onSuccess(Bundle resultBundle, PurchaseResponse infoResponse) {
                booksDb.removeBookTransaction(bookId);
            }
        });

        i.putExtra("resultReceiver", mReceiver);
        context.startService(i);
    }

    /**
     * The retry count travels in the Intent so the listener's onError can read it back and resend
     * with one less. The same listener instance is reused for every attempt.
     */
    private void verifyPurchaseOnServer(String sku, String originalJson,
                                        RetainableResultReceiver.Listener<PurchaseConfirmResponse> listener, int retries) {
        Intent i = RequestBuilder.getPurchaseConfirmIntent(context, sku, originalJson);
        i.putExtra(RETRIES, retries);
        RetainableResultReceiver mReceiver = new RetainableResultReceiver();
        mReceiver.attach(listener);
        i.putExtra("resultReceiver", mReceiver);
        context.startService(i);
    }

    /**
     * Starts with subscription SKUs only if the subscriptions_enabled resource is true. After both
     * queries return OK, it caches prices and processes owned purchases in a fixed order before
     * firing inventoryObtained. Any non-OK result stops silently without that event.
     */
    private void updatePrices(final List<String> skus) {
        List<String> subSkus = new ArrayList<>();
        if(context.getResources().getBoolean(R.bool.subscriptions_enabled)) {

            for (Subscription subscription : subscriptionManager.getSubscriptions()) {
                subSkus.add(subscription.getSku());
            }
        }

        // Queries consumable and subscription details in one call.
        billingService.queryAllSkus(skus, subSkus, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                // Stored before the purchase query, so getPrice can use these details even if that
                // query fails.
                lastSkuDetails = skuDetailsList;
                billingService.queryAllPurchases((billingResult1, list) -> {
                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK){

                        for (PurchaseItem purchaseItem : consumablePurchaseItems) {
                            // Caches the price, currency and micros for each tier the query
                            // returned. Tiers with no details keep their older cached values.
                            SkuDetails skuDetails = billingService.getSkuDetailsForPurchaseId(purchaseItem.getSkuId(), skuDetailsList);
                            if (skuDetails != null) {
                                pricesDb.storePrice(skuDetails.getSku(), skuDetails.getPrice(), skuDetails.getPriceCurrencyCode(), skuDetails.getPriceAmountMicros());
                            }

                            Purchase purchase = billingService.getPurchaseForSkuId(purchaseItem.getSkuId(), list);
                            if (purchase != null) {
                                // The consume result is ignored, and the book is granted without
                                // waiting for it.
                                billingService.consumePurchase(purchase, (billingResult2, purchaseToken) -> {

                                });
                                // The developer payload is read as the book id. A payload that is
                                // not an integer throws NumberFormatException.
                                final int bookId = Integer.parseInt(purchase.getDeveloperPayload());
                                booksDb.storeBookPurchasedOnGoogle(bookId);
                                runRequestOnServer(bookId, purchaseItem.getSkuId(), 3);
                            }
                        }
                        for (Purchase purchase : list) {
                            List<String> purchasedSkus = purchase.getSkus();
                            // The ADS_REMOVED key string itself is matched as a SKU id. Only a
                            // PURCHASED state sets the flag.
                            if (purchase.getSkus().contains(ADS_REMOVED)
                                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                sp.edit().putBoolean(ADS_REMOVED, true).apply();
                            }
                            if (purchasedSkus.contains(SKU_ANDROID_TEST_PURCHASE_GOOD)) {
                                billingService.consumePurchase(purchase, (billingResult2, purchaseToken) -> {

                                });
                            }

                        }
                        // Lets the subscription manager reconcile its own purchases through the
                        // same billing service.
                        subscriptionManager.onQueryInventory(billingService);
                        for (Purchase purchase : list) {

                            List<String> purchasedSkus = purchase.getSkus();
                            for (String purchasedSku : purchasedSkus) {
                                // Every purchased SKU is recorded first. When exists then reports
                                // it, the ad flag is set; otherwise its token is verified with a
                                // listener that has no category. That listener can only set the ad
                                // flag and never fires category events.
                                purchasesDB.storePurchaseDataSku(purchasedSku);

                                if (purchasesDB.exists(purchasedSku)) {
                                    SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                    sp.edit().putBoolean(ADS_REMOVED, true).apply();
                                } else {
                                    // Looks the SKU up in the same list, which yields the first
                                    // purchase holding it.
                                    Purchase p = billingService.getPurchaseForSkuId(purchasedSku, list);
                                    final String originalJson = p.getPurchaseToken();
                                    final CategoryPurchaseConfirmListener listener =
                                            new CategoryPurchaseConfirmListener(null, purchasedSku, originalJson);
                                    verifyPurchaseOnServer(purchasedSku, originalJson, listener, 3);

                                }

                            }
                        }
                        fireOnInventoryObtained();

                    }
                });
            }
        });
    }

    /**
     * Posts a book sale with the cached price and currency of the tier SKU, using the same
     * temporary-user fallback as category sales. Each attempt, including retries, stores a sale
     * record before sending. Up to four attempts are made for a start of 3.
     */
    private void runRequestOnPurchase(final int bookId, final String skuId, final int retries) {

        String userField, user;

        userField = User.get().getIdentityValue();
        user = User.get().getIdentityType();

        if (userField == null) {
            userField = User.get().getTempUserName();
            user = "temp_username";
        }

        Intent i = RequestBuilder.getBookPurchaseIntentNew(context,
                userField, user,
                bookId, pricesDb.getRawPrice(skuId), pricesDb.getCurrency(skuId));

        purchasesDB.storePurchaseData(bookId, pricesDb.getRawPrice(skuId), pricesDb.getCurrency(skuId), "", userField, user);

        RetainableResultReceiver mReceiver = new RetainableResultReceiver();
        mReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {

            @Override
            public void onError(Bundle requestBundle, String message) {
                if (retries > 0) {
                    runRequestOnPurchase(bookId, skuId, retries - 1);
                }
            }

            @Override
            public void onSuccess(Bundle resultBundle, PurchaseResponse infoResponse) {
            }
        });

        i.putExtra("resultReceiver", mReceiver);


        context.startService(i);
    }





    /**
     * Called after each successful connection. Resends every local book marked bought on Google
     * but not yet stored on the server.
     */
    private void storeOnServer() {
        List<LocalBookInfo> books = booksDb.fetchBooks();
        for (LocalBookInfo info : books) {
            if (info.isPurchasedOnGoogle() && !info.isStoredOnServer()) {
                runRequestOnServer(info.getBookId(), info.getSkuId(), 3);
            }
        }
    }

    /**
     * The fire methods notify each listener in registration order on the calling thread.
     */
    private void firePurchaseFinished(FullBookInfo info) {
        for (StatusListener listener : listeners) {
            listener.bookPurchased(info);
        }
    }

    private void firePurchaseFailed(FullBookInfo info) {
        for (StatusListener listener : listeners) {
            listener.bookFailed(info);
        }
    }

    private void firePurchaseFinished(Category cat) {
        for (StatusListener listener : listeners) {
            listener.categoryPurchased(cat);
        }
    }

    private void firePurchaseFailed(Category cat) {
        for (StatusListener listener : listeners) {
            listener.categoryFailed(cat);
        }
    }

    private void firePurchaseFinished(Subscription subscription) {
        for (StatusListener listener : listeners) {
            listener.subscriptionPurchased(subscription);
        }
    }

    private void firePurchaseFailed(Subscription subscription) {
        for (StatusListener listener : listeners) {
            listener.subscriptionFailed(subscription);
        }
    }
    private void fireOnInventoryObtained() {
        for (StatusListener listener : listeners) {
            listener.inventoryObtained();
        }
    }

    private void fireAdsRemovePurchased() {
        for (StatusListener listener : listeners) {
            listener.adsPurchased();
        }
    }

    private void fireAdsPurchaseFailed() {
        for (StatusListener listener : listeners) {
            listener.adsFailed();
        }
    }

    // sku_items holds alternating sku id and price entries
    private void parseConsumablePurchases() {
        // Reads entries in pairs, with the loop advancing i twice per pass. For example,
        // {"a","1","b","5"} gives tiers a at 1 and b at 5. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-integer price throws NumberFormatException.
        String[] localizedPrices = context.getResources().getStringArray(R.array.sku_items);
        for (int i = 0; i < localizedPrices.length; i++) {
            String skuId = localizedPrices[i];
            int price = Integer.parseInt(localizedPrices[++i]);
            consumablePurchaseItems.add(new PurchaseItem(skuId, price));
        }

    }



    /**
     * Handles the server's confirmation for a bundle token. The category is null when the check
     * comes from inventory reconciliation, so listener events and failure tracking happen only for
     * user-started purchases.
     */
    private class CategoryPurchaseConfirmListener implements RetainableResultReceiver.Listener<PurchaseConfirmResponse> {

        private final Category category;
        private final String sku;
        private final String token;


        public CategoryPurchaseConfirmListener(Category category, String sku,
                                               String token) {
            this.category = category;
            this.sku = sku;
            this.token = token;
        }

        @Override
        public void onSuccess(Bundle requestBundle,
                              PurchaseConfirmResponse infoResponse) {
            final String result = infoResponse.getResult();
            // The comparison ignores case. On success it stores the ad-removal flag as well as
            // firing categoryPurchased. Any other result is a failure, and only "Error" is also
            // tracked.
            if ("Purchased".equalsIgnoreCase(result)) {
                SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                sp.edit().putBoolean(ADS_REMOVED, true).apply();
                if (category != null) {
                    firePurchaseFinished(category);
                }
            } else {
                if (category != null) {
                    firePurchaseFailed(category);

                    if ("Error".equalsIgnoreCase(result)) {
                        trackHLCategoryFailed(category, result);
                    }
                }
            }
        }

        @Override
        public void onError(Bundle resultData, String cause) {
            // Reads the count the request carried. A Bundle without it returns 0, which stops
            // retrying.
            final int retries = resultData
                    .getInt(RETRIES);
            if (retries > 0) {
                verifyPurchaseOnServer(sku, token, this, retries - 1);
            }
        }
    }


    /**
     * Handles the server's confirmation for a book bought through a tier SKU, keeping the
     * purchase, book and tier needed to consume, grant and report it.
     */
    private class BookPurchaseConfirmListener implements RetainableResultReceiver.Listener<PurchaseConfirmResponse> {

        private final Purchase info;
        private final FullBookInfo bookInfo;
        private final PurchaseItem purchaseItem;

        public BookPurchaseConfirmListener(Purchase info, FullBookInfo bookInfo,
                                           PurchaseItem purchaseItem) {
            this.info = info;
            this.bookInfo = bookInfo;
            this.purchaseItem = purchaseItem;
        }

        @Override
        public void onSuccess(Bundle requestBundle,
                              PurchaseConfirmResponse infoResponse) {

            // Consumes before looking at the result, so the tier SKU can be bought again whatever
            // the server answered. The consume result is ignored.
            billingService.consumePurchase(info, (billingResult, purchaseToken) -> {

            });

            final String result = infoResponse.getResult();
            if ("Purchased".equalsIgnoreCase(result)) {

                // On confirmation the book is marked bought locally, posted with 3 retries, and
                // listeners are told. Other results fire bookFailed, and only "Error" is also
                // tracked.
                booksDb.storeBookPurchasedOnGoogle(bookInfo.getId());
                runRequestOnServer(bookInfo.getId(), purchaseItem.getSkuId(), 3);
                firePurchaseFinished(bookInfo);
            } else {
                firePurchaseFailed(bookInfo);

                if ("Error".equalsIgnoreCase(result)) {
                    trackBookPurchaseFailed(bookInfo, purchaseItem, result);
                }

            }
        }

        @Override
        public void onError(Bundle requestBundle, String cause) {
            // Resends the same token with one fewer retry. A missing count reads as 0 and stops.
            final int retries = requestBundle
                    .getInt(RETRIES);
            if (retries > 0) {
                verifyPurchaseOnServer(purchaseItem.getSkuId(), info.getPurchaseToken(), this, retries - 1);
            }
        }
    }

    /**
     * No-op implementation of every callback, so subclasses override only the events they need.
     */
    public abstract static class SimpleStatusListener implements StatusListener {
        @Override
        public void bookPurchased(FullBookInfo fullInfo) {

        }

        @Override
        public void bookFailed(FullBookInfo fullInfo) {

        }

        @Override
        public void categoryPurchased(Category category) {

        }

        @Override
        public void categoryFailed(Category category) {

        }

        @Override
        public void subscriptionPurchased(Subscription subscription) {

        }

        @Override
        public void subscriptionFailed(Subscription subscription) {

        }

        @Override
        public void adsPurchased() {

        }

        @Override
        public void adsFailed() {

        }

        @Override
        public void inventoryObtained() {

        }
    }

    /**
     * Callbacks fired by PurchaseManager for book, category, subscription and ad-removal outcomes,
     * and once inventory reconciliation finishes.
     */
    public interface StatusListener {
        void bookPurchased(FullBookInfo fullInfo);

        void bookFailed(FullBookInfo fullInfo);

        void categoryPurchased(Category category);

        void categoryFailed(Category category);

        void subscriptionPurchased(Subscription subscription);

        void subscriptionFailed(Subscription subscription);
        void adsPurchased();

        void adsFailed();
        void inventoryObtained();


    }


}
