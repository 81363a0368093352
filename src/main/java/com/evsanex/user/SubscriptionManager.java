/*
 * Runs the app's in-app subscriptions and keeps track of the books downloaded under them. The
 * catalogue comes from a resource string array. onQueryInventory then fills in prices and the
 * owned subscription from Google Play Billing callbacks, and purchaseSubscription sets the same
 * owned state on a successful buy and reports it to the server through a service intent.
 * ownedSubscription, subscriptionToken and autoRenewEnabled are shared by these paths, so
 * hasSubscription and downloadBook depend on a query or purchase having completed first. Realm
 * tracks downloaded paths and book ids, and each book's info is saved as XML for later loading.
 */
package com.evsanex.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.PurchaseResponse;
import com.evsanex.billing.BillingService;
import com.evsanex.billing.PurchaseCallback;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.utils.AndroidUtils;
import com.evsanex.utils.IoUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Completable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SubscriptionManager {
    /**
     * Preference key set to true whenever an owned or newly bought subscription is seen; nothing
     * here sets it back to false, so once set it makes fileToRemoveSync return the downloaded
     * files whenever no subscription is owned.
     */
    public static final String HAD_SUBSCRIPTION = "HAD_SUBSCRIPTION";

    private static final String LOG_TAG = SubscriptionManager.class.getSimpleName();

    private static final String SKU_ANDROID_TEST_PURCHASE_GOOD = "android.test.purchased";
    private static final boolean DEBUG = false;

    /**
     * Kept in resource-array order; getSubscriptions hands out this same list, so price updates
     * from the billing callback show up in it.
     */
    private final List<Subscription> subscriptions = new ArrayList<>();
    /**
     * Stays null until a purchase query or a purchase matches a catalogue SKU, and it is never
     * reset to null by this class.
     */
    private Subscription ownedSubscription;
    private final Context context;
    private final PricesDb pricesDb;
    private final PurchasesDB purchasesDB = new PurchasesDB();
    private final SharedPreferences preferences;
    private final Realm realm;
    /**
     * Purchase token of the owned subscription, sent in subscription book download URLs.
     */
    private String subscriptionToken;
    private boolean autoRenewEnabled;

    public SubscriptionManager(final Context context, PricesDb pricesDb) {
        this.context = context;
        this.pricesDb = pricesDb;
        preferences = context.getSharedPreferences("user_subscription_prefs", Context.MODE_PRIVATE);

        // The Realm instance is opened once here and reused by every database method of this
        // object.
        Realm.init(HLApplication.get());
        final RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(7)
                .migration(new HLRealmMigration())
                .name("subscription_download.db")
                .build();

        // Schema version 7 with HLRealmMigration means any change to the stored model classes
        // needs a matching version bump and migration step.
        realm = io.realm.Realm.getInstance(config);

        parseSubscriptions();
    }

    private void parseSubscriptions() {
        final String[] subs = context.getResources().getStringArray(R.array.subscriptions);
        // Each subscription takes seven consecutive entries in the array.
        for (int i = 0; i < subs.length; i += 7) {
            // The array length must be a multiple of seven or the index reads run past the end; id
            // and months must be integers or parseInt throws. For example, a 14-entry array yields
            // two subscriptions whose ids come from entries 0 and 7.
            int id = Integer.parseInt(subs[i]);
            String sku = subs[i + 1];
            String title = subs[i + 2];
            String description = subs[i + 3];
            // parseBoolean gives true only for the text "true" in any letter case; any other text
            // gives false.
            boolean active = Boolean.parseBoolean(subs[i + 4]);
            int months = Integer.parseInt(subs[i + 5]);
            String typeDescription = subs[i + 6];

            subscriptions.add(new Subscription(id, sku, title, description, active, months, typeDescription));
        }
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Both billing queries are asynchronous, so ownership and prices may still be unset when this
     * method returns.
     */
    public void onQueryInventory(BillingService billingService) {
        List<String> skuList = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            skuList.add(subscription.getSku());
        }

        billingService.querySkuDetailsAsync(skuList, BillingClient.SkuType.SUBS, (responseCode, skuDetailsList) -> {
            // A null result leaves all prices unchanged; the response code is not checked.
            if (skuDetailsList == null) {
                return;
            }

            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Each SKU match updates the in-memory subscription and also stores the price
                    // in pricesDb, which the purchase report later reads its raw price and
                    // currency from.
                    if (skuDetails.getSku().equals(subscription.getSku())) {
                        subscription.setPrice(skuDetails.getPrice());
                        subscription.setCurrency(skuDetails.getPriceCurrencyCode());
                        subscription.setPriceMicros(skuDetails.getPriceAmountMicros());

                        pricesDb.storePrice(skuDetails.getSku(), skuDetails.getPrice(),
                                skuDetails.getPriceCurrencyCode(), skuDetails.getPriceAmountMicros());
                    }
                }
            }
        });

        billingService.queryPurchases(BillingClient.SkuType.SUBS, (responseCode, purchases) -> {
            for (int i = 0; i < subscriptions.size(); i++) {
                Subscription subscription = subscriptions.get(i);
                // If several purchases match catalogue SKUs, the last match in subscription order,
                // then purchase order, wins. A query with no match leaves any earlier owned state
                // in place.
                for (Purchase purchase : purchases) {
                    for (String sku : purchase.getSkus()) {
                        if (sku.equals(subscription.getSku())) {
                            preferences.edit().putBoolean(HAD_SUBSCRIPTION, true).apply();
                            ownedSubscription = subscription;
                            subscriptionToken = purchase.getPurchaseToken();
                            autoRenewEnabled = purchase.isAutoRenewing();
                        }
                    }
                }
            }
        });
    }

    public boolean hasSubscription() {
        return ownedSubscription != null;
    }

    public boolean subscriptionsEnabled() {
        return context.getResources().getBoolean(R.bool.subscriptions_enabled);
    }

    private boolean userHasAutoRenew() {
        return ownedSubscription != null && autoRenewEnabled;
    }

    public Subscription getOwnedSubscription() {
        return ownedSubscription;
    }

    public List<Subscription> getAvailableForBuySubscriptions() {
        final List<Subscription> availableForBuySubscriptions = new ArrayList<>();
        // With no auto-renewing subscription, every catalogue entry is offered, the owned one
        // included. For example, with A, B and C and an auto-renewing B, only A and C are
        // returned.
        if (!userHasAutoRenew()) {
            availableForBuySubscriptions.addAll(subscriptions);
        } else {
            // If user has an auto renew subscription - then he can purchase any subscription except the owned one.
            for (Subscription subscription : subscriptions) {
                if (subscription.equals(ownedSubscription)) {
                    continue;
                }

                availableForBuySubscriptions.add(subscription);
            }
        }

        return availableForBuySubscriptions;
    }

    public void purchaseSubscription(final Activity activity, final BillingService billingService, final Subscription subscription,
                                     final PurchaseCallback purchaseCallback) {
        final String subscriptionIdToTestWith = subscription.getSku();
        // The old SKU is passed only when the user auto-renews and chooses a different
        // subscription, so the billing service can replace it. Buying the same one again, or
        // buying with no auto-renew, passes null.
        final String oldSubscriptionIdToTestWith =
                userHasAutoRenew() && !subscription.equals(ownedSubscription) ? ownedSubscription.getSku() : null;

        billingService.purchaseSubscription(activity, subscriptionIdToTestWith, oldSubscriptionIdToTestWith, new PurchaseCallback() {
            @Override
            public void onItemPurchased(BillingResult result, Purchase purchase) {
                // State is updated before the caller's callback runs, so the caller already sees
                // hasSubscription as true.
                ownedSubscription = subscription;
                subscriptionToken = purchase.getPurchaseToken();
                autoRenewEnabled = purchase.isAutoRenewing();

                purchaseCallback.onItemPurchased(result, purchase);
                preferences.edit().putBoolean(HAD_SUBSCRIPTION, true).apply();

                // The server report runs after the caller is notified and the preference is
                // written.
                runRequestSubscriptionOnServer(subscription, purchase);
            }

            @Override
            public void onPurchaseFailed(int response) {
                purchaseCallback.onPurchaseFailed(response);
            }
        });
    }

    /**
     * Sends the purchase to the server after first recording it in purchasesDB, so
     * checkIfSubsDbNotEmpty can send it again later.
     */
    private void runRequestSubscriptionOnServer(final Subscription subscription, Purchase purchase) {
        String username = User.get().getIdentityValue();
        String usernameField = User.get().getIdentityType();
        // With no identity value, the temporary user name is sent instead, under the field name
        // temp_username.
        if (username == null) {
            username = User.get().getTempUserName();
            usernameField = "temp_username";
        }

        // Purchase time is epoch milliseconds, formatted in the device's default time zone; the
        // English locale keeps the digits in ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String purchaseDate = sdf.format(new Date(purchase.getPurchaseTime()));

        // Price and currency come from pricesDb, so they have values only if the SKU details
        // callback stored them for this SKU earlier.
        purchasesDB.storePurchaseSubscriptionData(subscription.getSku(), purchaseDate, pricesDb.getRawPrice(subscription.getSku()),
                pricesDb.getCurrency(subscription.getSku()), AndroidUtils.getPackageVersion(context), username,
                usernameField, AndroidUtils.getCurrentLanguageId(),
                purchase.getPurchaseToken(), AndroidUtils.getCurrentCountry(), subscription.getMonths());

        Intent intent = RequestBuilder.getPurchaseSubscriptionIntentNew(context, username, usernameField, purchase.getPurchaseToken(),
                    pricesDb.getRawPrice(subscription.getSku()), pricesDb.getCurrency(subscription.getSku()), purchaseDate, subscription.getMonths());
        final RetainableResultReceiver<PurchaseResponse> resultReceiver = new RetainableResultReceiver<>();

        // Both listeners are empty, so the server's answer and any error are ignored here.
        resultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
            @Override
            public void onSuccess(Bundle requestData, PurchaseResponse result) {

            }

            @Override
            public void onError(Bundle requestData, String errorMessage) {

            }
        });

        // The receiver travels to the started service as an extra under the key resultReceiver.
        intent.putExtra("resultReceiver", resultReceiver);

        context.startService(intent);
    }

    /**
     * Records the target file and book id, then queues a priority download whose URL carries the
     * subscription token. It throws IllegalStateException when no subscription is owned.
     */
    public void downloadBook(DownloadServiceHelper downloadService, FullBookInfo fullBookInfo,
                             DownloadModule downloadModule, String elementId) {
        if (!hasSubscription()) {
            throw new IllegalStateException("Use this method only if user has Subscription.");
        }

        // The path is recorded before the download is queued, so it is listed for deletion even if
        // the download never finishes.
        storeDownloadedFile(fullBookInfo, downloadModule.getFileForOpen().getAbsolutePath());

        final String url = RequestBuilder.constructBookUrlForSubscription(context, User.get(), fullBookInfo.getId(),
                elementId, subscriptionToken);

        downloadService.addPriorityDownload(downloadModule, url);
    }

    /**
     * Returns no files while a subscription is owned or if one was never owned. Otherwise it
     * returns a live Realm result holding every recorded DownloadedFile; clearFilesToRemove
     * empties those records.
     */
    public List<DownloadedFile> fileToRemoveSync() {
        if (hasSubscription()) {
            return new ArrayList<>();
        }

        if (!preferences.getBoolean(HAD_SUBSCRIPTION, false)) {
            // User never bought subscription
            return new ArrayList<>();
        }

        // Every recorded file is returned, with no filter by book or date.
        final RealmResults<DownloadedFile> booksToDelete = realm.where(DownloadedFile.class).findAll();

        return booksToDelete;
    }

    /**
     * Deletes every SubscriptionBook row in one transaction; DownloadedFile rows and saved XML
     * files are left in place.
     */
    public void clearSubscriptionBooksDb() {
        realm.beginTransaction();
        realm.delete(SubscriptionBook.class);
        realm.commitTransaction();
    }

    public boolean bookWasDownloadedAsSubscription(int bookId) {
        // A book counts as downloaded under a subscription if any SubscriptionBook row has this
        // id.
        return realm.where(SubscriptionBook.class).equalTo("id", bookId).findFirst() != null;
    }

    public List<SubscriptionBook> subscriptionBooks() {
        return realm.where(SubscriptionBook.class).findAll();
    }

    /**
     * Adds a DownloadedFile row only if the path is new and a SubscriptionBook row only if the id
     * is new, so repeated calls add no duplicates. The XML save then runs on the io scheduler and
     * overwrites any earlier file for the same id.
     */
    private void storeDownloadedFile(FullBookInfo fullBookInfo, String filePath) {
        DownloadedFile downloadedFile = realm.where(DownloadedFile.class).equalTo("path", filePath).findFirst();
        if (downloadedFile == null) {
            realm.beginTransaction();
            DownloadedFile file = realm.createObject(DownloadedFile.class);
            file.setPath(filePath);
            realm.commitTransaction();
        }

        SubscriptionBook subscriptionBook = realm.where(SubscriptionBook.class).equalTo("id", fullBookInfo.getId()).findFirst();
        if (subscriptionBook == null) {
            realm.beginTransaction();
            SubscriptionBook book = realm.createObject(SubscriptionBook.class);
            book.setId(fullBookInfo.getId());
            realm.commitTransaction();
        }

        Completable.fromAction(new Action0() {
            @Override
            public void call() {
                // Serializer permissions deny every type, then allow null, primitives, collections
                // and com.evsanex types. The setup in loadSubscriptionBookInfo must allow the same
                // types for these files to read back.
                final XStream xStream = new XStream(new PureJavaReflectionProvider());
                xStream.addPermission(NoTypePermission.NONE);
                xStream.addPermission(NullPermission.NULL);
                xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
                xStream.allowTypeHierarchy(Collection.class);
                xStream.allowTypesByWildcard(new String[] {
                        "com.evsanex.**"
                });
                xStream.processAnnotations(FullBookInfo.class);
                xStream.ignoreUnknownElements();

                final String xml = xStream.toXML(fullBookInfo);
                // One file per book, named by book id, for example 42.xml, in the app's private
                // full_book_info directory.
                IoUtils.writeToFile(new File(HLApplication.get()
                                .getDir("full_book_info", Context.MODE_PRIVATE),
                                fullBookInfo.getId() + ".xml"), xml);
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action0() {
            @Override
            public void call() {
                // Do nothing.
            }
        }, new Action1<Throwable>() {
            // Write failures are swallowed, so a missing or broken file only shows up when
            // loadSubscriptionBookInfo fails.
            @Override
            public void call(Throwable throwable) {
                // Ignore.
            }
        });
    }

    /**
     * Deletes every DownloadedFile row in one transaction, usually after the files returned by
     * fileToRemoveSync are handled.
     */
    public void clearFilesToRemove() {
        realm.beginTransaction();
        realm.delete(DownloadedFile.class);
        realm.commitTransaction();
    }

    /**
     * Reads on the caller's thread and throws if the file for this id is missing or cannot be
     * parsed, for example when the background write never finished.
     */
    public FullBookInfo loadSubscriptionBookInfo(int id) {
        final XStream xStream = new XStream(new PureJavaReflectionProvider());
        xStream.addPermission(NoTypePermission.NONE);
        xStream.addPermission(NullPermission.NULL);
        xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xStream.allowTypeHierarchy(Collection.class);
        xStream.allowTypesByWildcard(new String[] {
                "com.evsanex.**"
        });
        xStream.ignoreUnknownElements();
        xStream.processAnnotations(FullBookInfo.class);

        // The name must match the id-based name used by storeDownloadedFile.
        final String fileName = id + ".xml";
        final File fullBookInfoDir = HLApplication.get()
                .getDir("full_book_info", Context.MODE_PRIVATE);

        return (FullBookInfo) xStream.fromXML(new File(fullBookInfoDir, fileName));
    }

    /**
     * Deletes the book's SubscriptionBook row if present; an unknown id commits an empty
     * transaction. The saved XML file and the DownloadedFile rows stay in place.
     */
    public void bookWasRemoved(FullBookInfo fullBookInfo) {
        realm.beginTransaction();
        final SubscriptionBook res =
                realm.where(SubscriptionBook.class).equalTo("id", fullBookInfo.getId()).findFirst();
        if (res != null) {
            res.deleteFromRealm();
        }

        realm.commitTransaction();
    }

    /**
     * Sends each stored purchase record to the server again; a null or empty result does nothing.
     * Records are not removed here, and each send's result is ignored.
     */
    public void checkIfSubsDbNotEmpty(){
        List<SubscriptionPurchaseData> purchases = purchasesDB.checkIfPurchasesSubsDbNotEmpty();
        if(purchases != null && purchases.size() > 0){
            Intent intent;
            for(SubscriptionPurchaseData purchaseSubscriptionData: purchases) {
                // The receipt data passed here is the purchase token stored by
                // runRequestSubscriptionOnServer.
                intent = RequestBuilder.getPurchaseSubscriptionIntentNew(context, purchaseSubscriptionData.getUsername(),
                        purchaseSubscriptionData.getUsernameField(), purchaseSubscriptionData.getReceiptData(),
                        purchaseSubscriptionData.getPrice(), purchaseSubscriptionData.getCurrencyId(),
                        purchaseSubscriptionData.getSoldAt(), purchaseSubscriptionData.getMonths());
                final RetainableResultReceiver<PurchaseResponse> resultReceiver = new RetainableResultReceiver<>();
                resultReceiver.attach(new RetainableResultReceiver.Listener<PurchaseResponse>() {
                    @Override
                    public void onSuccess(Bundle requestData, PurchaseResponse result) {
                    }

                    @Override
                    public void onError(Bundle requestData, String errorMessage) {
                    }
                });
                intent.putExtra("resultReceiver", resultReceiver);
                context.startService(intent);
            }
        }
    }
}
