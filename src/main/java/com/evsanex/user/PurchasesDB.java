/*
 * Stores purchase records in a Realm file named purchases.db, opened at schema version 7. Book
 * purchases are keyed by bookId, bundle purchases by inAppPurchaseId and subscriptions by sku, and
 * a separate lookup finds Purchase rows by sku. The store methods only insert: when a record with
 * the key already exists, nothing changes and an empty transaction is committed. Each store and
 * exists call opens and closes its own Realm, while the three list methods leave theirs open for
 * the results they return.
 */
package com.evsanex.user;

import android.util.Log;

import com.evsanex.HLApplication;
import com.evsanex.utils.AndroidUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.List;

public class PurchasesDB {

    private static final String LOG_TAG = "PurchasesDB";

    public PurchasesDB() {
        Realm.init(HLApplication.get());
    }

    /**
     * Unlike PricesDb, the schema version here is the literal 7, not HLApplication.SCHEMA_VERSION.
     */
    private Realm getRealm() {
        return Realm.getInstance(new RealmConfiguration.Builder()
                .schemaVersion(7).migration(new HLRealmMigration())
                .name("purchases.db").build());
    }

    /**
     * True when a Purchase row has this sku; the outcome is also logged.
     */
    public boolean exists(String sku) {
        Realm realm = getRealm();
        Purchase p = realm.where(Purchase.class).equalTo("sku", sku).findFirst();

        // p is non-null if we have a purchase

        if (p != null) {
            Log.d("Purchases", sku + " is purchased");
        } else {
            Log.d("Purchases", sku + " not purchased");
        }

        realm.close();
        return p != null;
    }

    /**
     * Runs the same check against bundle records, matching the sku to inAppPurchaseId.
     */
    public boolean existsBundle(String sku) {
        Realm realm = getRealm();
        PurchaseBundleData p = realm.where(PurchaseBundleData.class).equalTo("inAppPurchaseId", sku).findFirst();

        // p is non-null if we have a purchase

        if (p != null) {
            Log.d("Purchases bundle", sku + " is purchased");
        } else {
            Log.d("Purchases bundle", sku + " not purchased");
        }

        realm.close();
        return p != null;
    }

    // storing check if bundle was purchased
    public void storePurchaseDataSku(String productIdSku){
        Realm realm = getRealm();
        PurchaseBundleData item = realm.where(PurchaseBundleData.class).equalTo("inAppPurchaseId", productIdSku).findFirst();

        realm.beginTransaction();

        if (item == null) {
            PurchaseBundleData purchase = realm.createObject(PurchaseBundleData.class);
            purchase.setInAppPurchaseId(productIdSku);
        }

        realm.commitTransaction();

        // Logs every stored bundle id, not just the new one.
        RealmResults<PurchaseBundleData> all = realm.where(PurchaseBundleData.class).findAll();

        for (PurchaseBundleData f : all) {
            Log.d("Purchases", "stored purchase bundle" + f.getInAppPurchaseId());
        }
        realm.close();
    }

    public void storePurchaseData(int bookId, double price, int currency, String version, String username, String lang) {
        Realm realm = getRealm();
        PurchaseData item = realm.where(PurchaseData.class).equalTo("bookId", bookId).findFirst();

        realm.beginTransaction();

        // An existing record for bookId keeps its old price, currency and user, and the new values
        // are dropped.
        if (item == null) {
            PurchaseData purchase = realm.createObject(PurchaseData.class);

            purchase.setBookId(bookId);
            purchase.setPrice(price);
            purchase.setCurrencyId(currency);
            purchase.setVersion(version);
            purchase.setUser(username);
            // Platform id is stored as the string "2", the same value the other store methods
            // write.
            purchase.setPlatformId(String.valueOf(2));
            purchase.setUserField(lang);
        }

        realm.commitTransaction();

        RealmResults<PurchaseData> all = realm.where(PurchaseData.class).findAll();

        for (PurchaseData f : all) {
            Log.d("Purchases", "stored purchase " + f.getBookId());
        }
        realm.close();
    }

    public void storePurchaseSubscriptionData(String productId, String soldAt, double purchasePrice, int currencyId, String purchaseVersion, String user, String lang, String languageId, String receiptData, String countryId, int subMonths) {
        Realm realm = getRealm();
        SubscriptionPurchaseData item = realm.where(SubscriptionPurchaseData.class).equalTo("sku", productId).findFirst();

        realm.beginTransaction();

        if (item == null) {
            SubscriptionPurchaseData purchase = realm.createObject(SubscriptionPurchaseData.class);

            purchase.setSku(productId);
            purchase.setSoldAt(soldAt);
            purchase.setPrice(purchasePrice);
            purchase.setCurrencyId(currencyId);
            purchase.setVersion(purchaseVersion);
            purchase.setUsername(user);
            purchase.setPlatformId(String.valueOf(2));
            // Both values are stored: languageId as the language, and lang in the username field.
            purchase.setLanguageId(languageId);
            purchase.setCountry(countryId);
            purchase.setUsernameField(lang);
            purchase.setMonths(subMonths);
            purchase.setReceiptData(receiptData);
        }

        realm.commitTransaction();

        RealmResults<SubscriptionPurchaseData> all = realm.where(SubscriptionPurchaseData.class).findAll();
        Log.d("Purchases", "all purchases");
        for (SubscriptionPurchaseData f : all) {
            Log.d("Purchases", "stored purchase sub" + f.getSku());
        }
        realm.close();
    }

    public void storePurchaseBundleData(String productId, String soldAt, double purchasePrice, int currencyId, String info, String purchaseVersion, String user, String lang) {
        Realm realm = getRealm();
        PurchaseBundleData item = realm.where(PurchaseBundleData.class).equalTo("inAppPurchaseId", productId).findFirst();

        realm.beginTransaction();

        if (item == null) {
            PurchaseBundleData bundlePurchase = realm.createObject(PurchaseBundleData.class);

            bundlePurchase.setInAppPurchaseId(productId);
            bundlePurchase.setSoldAt(soldAt);
            bundlePurchase.setPrice(purchasePrice);
            bundlePurchase.setCurrencyId(currencyId);
            bundlePurchase.setUserField(lang);
            bundlePurchase.setVersion(purchaseVersion);
            bundlePurchase.setUser(user);
            bundlePurchase.setPlatformId(String.valueOf(2));
            // The language id comes from AndroidUtils at call time; the lang parameter goes into
            // userField.
            bundlePurchase.setLanguageId(AndroidUtils.getCurrentLanguageId());
            bundlePurchase.setInfo(info);
        }

        realm.commitTransaction();

        RealmResults<PurchaseBundleData> all = realm.where(PurchaseBundleData.class).findAll();
        Log.d("PurchasesBundle", "all purchases bundle");
        for (PurchaseBundleData f : all) {
            // Logs getSku for each bundle record, although records here are matched and filled by
            // inAppPurchaseId.
            Log.d("PurchasesBundle", "stored purchase " + f.getSku());
        }
        realm.close();
    }

    /**
     * Returns every PurchaseData row as live Realm results, which may be empty. The Realm is not
     * closed, because closing it would make the results unreadable, and the results stay tied to
     * the calling thread.
     */
    List<PurchaseData> checkIfPurchasesDbNotEmpty() {
        Realm realm = getRealm();
        return realm.where(PurchaseData.class).findAll();
    }

    /**
     * Same as above, for bundle records.
     */
    List<PurchaseBundleData> checkIfPurchasesBundleDbNotEmpty() {
        Realm realm = getRealm();
        return realm.where(PurchaseBundleData.class).findAll();
    }

    /**
     * Same as above, for subscription records.
     */
    List<SubscriptionPurchaseData> checkIfPurchasesSubsDbNotEmpty() {
        Realm realm = getRealm();
        return realm.where(SubscriptionPurchaseData.class).findAll();
    }
}
