/*
 * Caches store prices per sku in a Realm file named prices.db and records in default
 * SharedPreferences when price tiers were last refreshed. Each Realm method opens its own Realm
 * and closes it through try-with-resources, so no Realm outlives a call. Amounts are kept in
 * micros and turned into units by dividing by 1,000,000.
 */
package com.evsanex.user;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.evsanex.HLApplication;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

public class PricesDb {

    public static final String TIERS_LAST_UPDATED_DATE = "tiersLastUpdatedDate";

    public PricesDb() {
        // Realm must be initialised with a context before getRealm can open an instance.
        Realm.init(HLApplication.get());
    }

    private Realm getRealm() {
        return Realm.getInstance(new RealmConfiguration.Builder()
                .schemaVersion(HLApplication.SCHEMA_VERSION).migration(new HLRealmMigration())
                .name("prices.db").build());
    }

    /**
     * Upserts by sku inside one transaction: an existing item is updated in place, otherwise a new
     * one is created and given the sku.
     */
    public void storePrice(String sku, String price, String currency, long micros) {
        try (Realm realm = getRealm()) {
            PriceItem priceItem = realm.where(PriceItem.class).equalTo("sku", sku).findFirst();
            realm.beginTransaction();

            if (priceItem == null) {
                priceItem = realm.createObject(PriceItem.class);
                priceItem.setSku(sku);
            }
            priceItem.setPrice(price);
            priceItem.setCurrency(currency);
            priceItem.setMicros(micros);

            realm.commitTransaction();
        }
    }

    public String getPrice(String sku) {
        try (Realm realm = getRealm()) {
            PriceItem priceItem = realm.where(PriceItem.class).equalTo("sku", sku).findFirst();

            if (priceItem == null) return "";

            // Currency USD with micros 4990000 gives "USD 4.99". The format uses the default
            // locale, so the decimal separator can differ. An unknown sku gives an empty string.
            return priceItem.getCurrency() + " " + String.format("%.2f", priceItem.getMicros() / (double) 1000000);
        }
    }

    public int getCurrency(String sku) {
        try (Realm realm = getRealm()) {
            PriceItem priceItem = realm.where(PriceItem.class).equalTo("sku", sku).findFirst();

            if (priceItem != null) {
                // Maps only USD, UAH and RUB; any other code, or a missing sku, falls through to
                // 0.
                switch (priceItem.getCurrency()) {
                    case "USD": {
                        return 2;
                    }
                    case "UAH": {
                        return 1;
                    }
                    case "RUB": {
                        return 3;
                    }
                }
            }

            return 0;
        }
    }

    public double getRawPrice(String sku) {
        try (Realm realm = getRealm()) {
            PriceItem priceItem = realm.where(PriceItem.class).equalTo("sku", sku).findFirst();

            if (priceItem == null) return 0;

            return priceItem.getMicros() / (double) 1000000;
        }
    }

    public boolean isEmpty() {
        try (Realm realm = getRealm()) {
            return realm.where(PriceItem.class).count() == 0;
        }
    }

    public boolean lastUpdateOverOneDay() {
        Date currentDate = new Date();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HLApplication.get());
        // With no stored value the date is the epoch, so the difference is far above a day and the
        // check is true. The difference must strictly exceed a full day.
        Date previousDate = new Date(sp.getLong(TIERS_LAST_UPDATED_DATE, 0));
        long diff = currentDate.getTime() - previousDate.getTime();
        return diff > DateUtils.DAY_IN_MILLIS;
    }

    public void setLastUpdatedDate() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HLApplication.get());
        Date d = new Date();
        sp.edit().putLong(TIERS_LAST_UPDATED_DATE, d.getTime()).apply();
    }
}
