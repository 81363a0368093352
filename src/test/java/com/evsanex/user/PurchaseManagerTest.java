/*
 * Checks PurchaseManager, SubscriptionManager, PricesDb and PurchasesDB against the billing
 * client, the library server and Realm. Each test sets up BillingClient with product details,
 * owned purchases or one allowed purchase, then calls the manager and waits for the listener
 * callbacks that setUp records as strings in events. Outgoing requests are checked through the
 * intents AppTestHelper.requests holds or through the purchases the server records. Books and
 * categories are built from short XML with XStream. Several tests construct a second
 * PurchaseManager or SubscriptionManager to model the next app start reading what the first one
 * stored.
 */
package com.evsanex.user;

import static com.evsanex.AppTestHelper.app;
import static com.evsanex.AppTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.evsanex.AppTestHelper;
import com.evsanex.api.RequestBuilder;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.LocalBookInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.server.LibraryServer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's own PurchaseManager and SubscriptionManager over the billing and Realm stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    /**
     * A thread-safe list, because callbacks add to it while await lambdas read and compare it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private PurchaseManager purchaseManager;

    @Before
    public void setUp() {
        // Cleared before the idle so that billing connects to an empty store.
        BillingClient.reset();
        AppTestHelper.requests.clear();
        AppTestHelper.idle(); // billing connects
        // The app's own instance, so the listener added below stays on it and its state carries
        // over within the test.
        purchaseManager = app().getPurchaseManager();
        purchaseManager.addListener(new PurchaseManager.SimpleStatusListener() {
            @Override
            public void bookPurchased(FullBookInfo info) {
                // Each callback becomes "name id", so a whole sequence of callbacks can be
                // compared as one list.
                events.add("bookPurchased " + info.getId());
            }

            @Override
            public void bookFailed(FullBookInfo info) {
                events.add("bookFailed " + info.getId());
            }

            @Override
            public void categoryFailed(Category category) {
                events.add("categoryFailed " + category.getId());
            }

            @Override
            public void subscriptionPurchased(Subscription subscription) {
                events.add("subscriptionPurchased " + subscription.getSku());
            }

            @Override
            public void subscriptionFailed(Subscription subscription) {
                events.add("subscriptionFailed " + subscription.getSku());
            }

            @Override
            public void adsPurchased() {
                events.add("adsPurchased");
            }

            @Override
            public void adsFailed() {
                events.add("adsFailed");
            }
        });
    }

    @Test
    public void startResendsStoredPurchasesAndStoresBoughtBooksOnServer() {
        AppTestHelper.startServer();
        PurchasesDB db = new PurchasesDB();
        // Stored but not yet sent: one book, one bundle and one subscription purchase, all for the
        // same user values.
        db.storePurchaseData(7, 2.99, 2, "", "tmp1", "temp_username");
        db.storePurchaseBundleData("cat_sku", "2024-01-02 10:00:00", 4.99, 2, "info", "1", "tmp1", "temp_username");
        db.storePurchaseSubscriptionData("subscription_month", "2024-01-02 10:00:00", 1.99, 2, "1", "tmp1",
                "temp_username", "en", "token1", "US", 1);
        // A book already bought in the store but not yet stored on the server.
        new UserBooksDb(app()).storeBookPurchasedOnGoogle(9);
        AppTestHelper.runServices();

        // Constructing it, before any setup call, resends every stored record as a service intent.
        PurchaseManager restarted = new PurchaseManager(app());
        HashSet<String> resent = new HashSet<>();
        // Takes each started service until none is left, collecting its url and body.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            resent.add(request(i));
        }
        // Compared as a set of url-and-body strings built by RequestBuilder from the same values,
        // so their order is not checked.
        assertEquals(new HashSet<>(Arrays.asList(
                request(RequestBuilder.getBookPurchaseIntentNew(app(), "tmp1", "temp_username", 7, 2.99, 2)),
                request(RequestBuilder.getBundlePurchaseIntent(app(), "tmp1", "temp_username", "cat_sku",
                        "2024-01-02 10:00:00", 2, 4.99, "info")),
                request(RequestBuilder.getPurchaseSubscriptionIntentNew(app(), "tmp1", "temp_username", "token1",
                        1.99, 2, "2024-01-02 10:00:00", 1)))), resent);

        // On connect: book 9 and book 11, owned in the store (id in the payload), go to the server.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, "book_tier_3", "11", false);
        // setup connects to billing; the store purchase's payload 11 names the book, so books 9
        // and 11 both end up stored on the server.
        restarted.setup();
        assertTrue(await(() -> new UserBooksDb(app()).fetchBooks().stream()
                .filter(LocalBookInfo::isStoredOnServer).count() == 2));
    }

    @Test
    public void freeBookIsStoredAndReportedAndPaidBookEndsUnpaid() {
        LibraryServer server = AppTestHelper.startServer();
        // A free book needs no store, so bookPurchased is already recorded when the call returns.
        purchaseManager.purchaseBook(null, book(5, true, 0));
        assertEquals(Arrays.asList("bookPurchased 5"), events);
        assertTrue(await(() -> new UserBooksDb(app()).fetchBooks().get(0).isStoredOnServer()));
        assertEquals("5", server.getPurchases().get(0).get("book_id"));

        events.clear();
        BillingClient.addSkuDetails("book_tier_3", "$2.99", "USD", 2_990_000);
        // The product has store details but no allowed purchase, so this ends in bookFailed.
        purchaseManager.purchaseBook(null, book(6, false, 3));
        assertTrue(await(() -> events.equals(Arrays.asList("bookFailed 6"))));
        // The failed book still has a local record holding its tier's product id, not marked as
        // bought in the store.
        LocalBookInfo started = new UserBooksDb(app()).fetchBooks().stream()
                .filter(b -> b.getBookId() == 6).findFirst().get();
        assertEquals("book_tier_3", started.getSkuId());
        assertFalse(started.isPurchasedOnGoogle());
    }

    @Test
    public void categoryPurchaseEndsUnpaidOrAtTheServersRefusal() {
        AppTestHelper.startServer();
        Category category = category("cat_sku");
        // With no product details yet, this fails with the category's id c1.
        purchaseManager.purchaseHLCategory(null, category);
        assertTrue(await(() -> events.equals(Arrays.asList("categoryFailed c1"))));
        assertFalse(purchaseManager.isCategoryPurchased(category));

        events.clear();
        BillingClient.addSkuDetails("cat_sku", "$4.99", "USD", 4_990_000);
        // The next store purchase is allowed, but the server still refuses the check.
        BillingClient.allowNextPurchase("", false);
        purchaseManager.purchaseHLCategory(null, category);
        assertTrue(await(() -> events.equals(Arrays.asList("categoryFailed c1"))));
        assertTrue(sentTo("purchase/confirm"));
        // Bought in the store: kept and reported as a bundle, while the server's check refused it.
        assertTrue(sentTo("purchase/bundle"));
        assertTrue(purchaseManager.isCategoryPurchased(category));
        assertFalse(purchaseManager.isAdsRemoved());
    }

    @Test
    public void subscriptionPurchaseEndsUnpaidOrIsReported() {
        SubscriptionManager subscriptions = purchaseManager.getSubscriptionManager();
        // Index 0 is the one-month subscription, with product id subscription_month and 1 month as
        // asserted below.
        Subscription month = subscriptions.getSubscriptions().get(0);
        purchaseManager.purchaseSubscription(null, month);
        assertTrue(await(() -> events.equals(Arrays.asList("subscriptionFailed subscription_month"))));
        assertFalse(subscriptions.hasSubscription());

        events.clear();
        BillingClient.addSkuDetails("subscription_month", "$1.99", "USD", 1_990_000);
        BillingClient.allowNextPurchase("", true);
        purchaseManager.purchaseSubscription(null, month);
        assertTrue(await(() -> events.equals(Arrays.asList("subscriptionPurchased subscription_month"))));
        assertEquals(month, subscriptions.getOwnedSubscription());
        assertEquals(1, new PurchasesDB().checkIfPurchasesSubsDbNotEmpty().get(0).getMonths());

        // The store keeps it: the next start's inventory finds it owned.
        PurchaseManager restarted = new PurchaseManager(app());
        // A fresh manager's setup reads the store inventory, where the purchase is still owned.
        restarted.setup();
        assertTrue(await(() -> month.equals(restarted.getSubscriptionManager().getOwnedSubscription())));
    }

    @Test
    public void adsRemovingEndsUnpaidOrSetsTheFlag() {
        // Without product details the purchase fails and the flag stays off.
        purchaseManager.purchaseAdsRemoving(null);
        assertTrue(await(() -> events.equals(Arrays.asList("adsFailed"))));
        assertFalse(purchaseManager.isAdsRemoved());

        events.clear();
        BillingClient.addSkuDetails("adsRemoved", "$0.99", "USD", 990_000);
        BillingClient.allowNextPurchase("", false);
        purchaseManager.purchaseAdsRemoving(null);
        assertTrue(await(() -> events.equals(Arrays.asList("adsPurchased"))));
        assertTrue(purchaseManager.isAdsRemoved());
    }

    @Test
    public void pricesComeFromTheStoreAtMostOnceADay() {
        BillingClient.addSkuDetails("book_tier_3", "$2.99", "USD", 2_990_000);
        // The first request fetches the tier prices; book prices read as code, space, amount, here
        // "USD 2.99".
        purchaseManager.requestConsumablePurchasesPrices();
        assertTrue(await(() -> purchaseManager.getBookPrice(book(5, false, 3)).equals("USD 2.99")));
        // A free book shows its English price label, "Free", not a store price.
        assertEquals("Free", purchaseManager.getBookPrice(book(6, true, 0)));

        BillingClient.addSkuDetails("book_tier_3", "80.00 UAH", "UAH", 80_000_000);
        // On the same day a second request does not fetch again, so the UAH details are ignored.
        purchaseManager.requestConsumablePurchasesPrices();
        AppTestHelper.idle();
        assertEquals("USD 2.99", purchaseManager.getBookPrice(book(5, false, 3)));
        // Moves the last update back 25 hours (90,000,000 ms), past one day, so the next request
        // fetches again.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong(PricesDb.TIERS_LAST_UPDATED_DATE,
                System.currentTimeMillis() - 25 * 3600_000L).commit();
        purchaseManager.requestConsumablePurchasesPrices();
        assertTrue(await(() -> purchaseManager.getBookPrice(book(5, false, 3)).equals("UAH 80.00")));

        BillingClient.addSkuDetails("cat_sku", "4.99 EUR", "EUR", 4_990_000);
        // Asks for one product's price directly; category prices have no space, as in "EUR4.99".
        purchaseManager.requestNewPrices("cat_sku");
        assertTrue(await(() -> purchaseManager.getPrice(category("cat_sku")).equals("EUR4.99")));
    }

    @Test
    public void subscriptionManagerKeepsTheBooksAndFilesOfASubscription() {
        LibraryServer server = AppTestHelper.startServer();
        SubscriptionManager subscriptions = purchaseManager.getSubscriptionManager();
        // Index 1 is the yearly subscription.
        Subscription year = subscriptions.getSubscriptions().get(1);
        assertEquals(12, year.getMonths());
        BillingClient.addSkuDetails("subscription_year", "$19.99", "USD", 19_990_000);
        BillingClient.allowNextPurchase("", true);
        purchaseManager.purchaseSubscription(null, year);
        // The server serves a subscriber's books once it has the subscription's report.
        assertTrue(await(() -> server.getPurchases().size() == 1));

        DownloadServiceHelper downloads = app().getDownloadServiceHelper();
        // Only onDownloadFinishedUI is recorded, as "downloaded" and the id.
        downloads.addListener(new DownloadServiceHelper.Listener() {
            public void onProgress(String id, long downloaded, long total) {
            }

            public void onDownloadFinished(String id) {
            }

            public void onDownloadFinishedUI(String id) {
                events.add("downloaded " + id);
            }

            public void onDownloadFailed(String id) {
            }
        });
        AppTestHelper.connectDownloadService();
        FullBookInfo book = book(5, false, 3);
        DownloadModule module = new DownloadModule("5", null, app().getFilesDir(), "txt", 10, false, false);
        // Marks book 5 as downloaded under the subscription at once, before the file arrives.
        subscriptions.downloadBook(downloads, book, module, "e1");
        assertTrue(subscriptions.bookWasDownloadedAsSubscription(5));
        assertTrue(await(() -> events.contains("downloaded 5")));
        assertTrue(module.isDownloaded());
        // The book's info may not be stored yet; a RuntimeException from the lookup counts as not
        // ready, and the wait goes on.
        assertTrue(await(() -> {
            try {
                return subscriptions.loadSubscriptionBookInfo(5).getTitle().equals("Book 5");
            } catch (RuntimeException e) {
                return false;
            }
        }));
        // While the subscription is held, nothing is queued for removal.
        assertTrue(subscriptions.fileToRemoveSync().isEmpty());

        // The next start: a former subscriber, whose files are to be removed.
        SubscriptionManager later = new SubscriptionManager(app(), new PricesDb());
        // clearFilesToRemove then empties this queue, and bookWasRemoved drops book 5 from the
        // subscription records.
        assertEquals(1, later.fileToRemoveSync().size());
        later.clearFilesToRemove();
        assertTrue(later.fileToRemoveSync().isEmpty());
        later.bookWasRemoved(book);
        assertFalse(later.bookWasDownloadedAsSubscription(5));
        later.bookWasRemoved(book); // already removed: nothing to do

        // Reuses the same module for book 8 only to create a second subscription record, which the
        // clear below removes.
        subscriptions.downloadBook(downloads, book(8, false, 3), module, "e2");
        subscriptions.clearSubscriptionBooksDb();
        assertFalse(subscriptions.bookWasDownloadedAsSubscription(8));
    }

    @Test
    public void nearestPriceTierLetsTheLaterTierWinTies() {
        assertEquals("book_tier_1", purchaseManager.getAppropriatePurchaseItem(0).getSkuId());
        assertEquals("book_tier_3", purchaseManager.getAppropriatePurchaseItem(2).getSkuId());
        assertEquals("book_tier_5", purchaseManager.getAppropriatePurchaseItem(4).getSkuId());
        // A price of 100, far above the others, still resolves to book_tier_5.
        assertEquals("book_tier_5", purchaseManager.getAppropriatePurchaseItem(100).getSkuId());
    }

    @Test
    public void pricesDbWritesPriceTextAndCurrencyIds() {
        PricesDb prices = new PricesDb();
        // Counts the open Realm instances of prices.db first, to check afterwards that no call
        // leaves one open.
        int open = openRealms("prices.db");
        for (String code : new String[] {"UAH", "USD", "RUB", "EUR"}) {
            // The price text comes from the currency code and the millionths, not from the text
            // argument: 1_990_000 becomes "USD 1.99".
            prices.storePrice("sku_" + code, "text", code, 1_990_000);
        }
        assertEquals("USD 1.99", prices.getPrice("sku_USD"));
        assertEquals(1.99, prices.getRawPrice("sku_USD"), 1e-9);
        // Currency ids as asserted: UAH 1, USD 2, RUB 3, EUR 0; an unknown product also gives 0.
        assertEquals(Arrays.asList(1, 2, 3, 0), Arrays.asList(prices.getCurrency("sku_UAH"),
                prices.getCurrency("sku_USD"), prices.getCurrency("sku_RUB"), prices.getCurrency("sku_EUR")));
        // An unknown product gives an empty price text.
        assertEquals("", prices.getPrice("unknown"));
        assertEquals(0, prices.getCurrency("unknown"));
        assertFalse(prices.isEmpty());
        assertEquals(open, openRealms("prices.db")); // each call closes the store it opened
    }

    /**
     * Counts the open Realm instances for a configuration named after the store's file.
     */
    private static int openRealms(String name) {
        return Realm.getGlobalInstanceCount(new RealmConfiguration.Builder().name(name).build());
    }

    @Test
    public void storesKeepOneRecordPerKey() {
        PricesDb prices = new PricesDb();
        prices.storePrice("sku", "$1.00", "USD", 1_000_000);
        // The same product twice: the later price replaces the earlier one.
        prices.storePrice("sku", "$2.00", "USD", 2_000_000);
        assertEquals("USD 2.00", prices.getPrice("sku"));

        PurchasesDB db = new PurchasesDB();
        int open = openRealms("purchases.db");
        db.storePurchaseData(7, 1, 2, "", "a", "temp_username");
        // Book 7 twice: the first record stays, so price 1 is kept, not 5.
        db.storePurchaseData(7, 5, 2, "", "b", "temp_username");
        // Stored both as a plain sku and as a bundle, the product is found by existsBundle but not
        // by exists.
        db.storePurchaseDataSku("cat_sku");
        db.storePurchaseBundleData("cat_sku", "now", 4.99, 2, "info", "1", "a", "temp_username");
        db.storePurchaseSubscriptionData("s", "now", 1, 2, "1", "a", "temp_username", "en", "t1", "US", 1);
        // The same subscription product twice: the first receipt, t1, stays.
        db.storePurchaseSubscriptionData("s", "now", 1, 2, "1", "a", "temp_username", "en", "t2", "US", 1);
        assertTrue(db.existsBundle("cat_sku"));
        assertFalse(db.exists("cat_sku"));
        assertEquals(open, openRealms("purchases.db"));
        assertEquals(1, db.checkIfPurchasesDbNotEmpty().size());
        assertEquals(1, db.checkIfPurchasesDbNotEmpty().get(0).getPrice(), 0);
        assertEquals(1, db.checkIfPurchasesBundleDbNotEmpty().size());
        assertEquals("t1", db.checkIfPurchasesSubsDbNotEmpty().get(0).getReceiptData());
        assertEquals(1, db.checkIfPurchasesSubsDbNotEmpty().size());
    }

    @Test
    public void availableSubscriptionsLeaveOutOnlyAnAutoRenewingOwnedOne() {
        SubscriptionManager subscriptions = purchaseManager.getSubscriptionManager();
        // Owned with the flag true, the yearly subscription drops out and only the month
        // subscription stays for sale.
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, "subscription_year", "", true);
        purchaseManager.requestNewPrices();
        assertTrue(await(() -> subscriptions.getAvailableForBuySubscriptions().size() == 1));
        assertEquals(subscriptions.getSubscriptions().get(0), subscriptions.getAvailableForBuySubscriptions().get(0));

        BillingClient.reset();
        // With the flag false, both subscriptions are offered again.
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, "subscription_year", "", false);
        purchaseManager.requestNewPrices();
        assertTrue(await(() -> subscriptions.getAvailableForBuySubscriptions().size() == 2));
    }

    @Test
    public void purchaseCheckIsRetriedOnError() {
        // No server: each check fails.
        AppTestHelper.startServer().stop();
        // The server is started and stopped at once, so every check fails; the owned category
        // found through the price request starts a purchase check.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, "cat_sku", "", false);
        purchaseManager.requestNewPrices();
        List<Integer> retries = new ArrayList<>();
        // Each poll rebuilds the list of RETRIES extras from all recorded requests; the wait's
        // result is not asserted, the list is.
        await(() -> {
            retries.clear();
            for (Intent i : AppTestHelper.requests) {
                if (i.hasExtra(PurchaseManager.RETRIES)) {
                    retries.add(i.getIntExtra(PurchaseManager.RETRIES, -1));
                }
            }
            return retries.size() == 4;
        });
        // Four attempts, counting down from 3 to 0 remaining retries.
        assertEquals(Arrays.asList(3, 2, 1, 0), retries);
    }

    /**
     * True if any recorded request's url ends with a slash and the path.
     */
    private boolean sentTo(String path) {
        for (Intent i : AppTestHelper.requests) {
            if (i.getStringExtra("url").endsWith("/" + path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A request key: url and body joined by a space.
     */
    private static String request(Intent intent) {
        return intent.getStringExtra("url") + " " + intent.getStringExtra("body");
    }

    private static FullBookInfo book(int id, boolean free, int price) {
        // The XML sets the id, the title "Book " plus the id, the free flag, the price tier and an
        // English price label "Free".
        return fromXml(FullBookInfo.class, "book", "<book id='" + id + "'><title>Book " + id + "</title><free>" + free
                + "</free><price>" + price + "</price><priceLabels><label lang='en' text='Free'/></priceLabels></book>");
    }

    private static Category category(String product) {
        // Category c1, paid, in English, sold under the given product id.
        return fromXml(Category.class, "category",
                "<category id='c1' name='Classics' lang='en' paid='true' product='" + product + "'/>");
    }

    private static <T> T fromXml(Class<T> type, String alias, String xml) {
        // Allows only com.evsanex types, names the root element by the alias and applies the
        // type's XStream annotations before parsing.
        XStream xStream = new XStream(new PureJavaReflectionProvider());
        xStream.allowTypesByWildcard(new String[] {"com.evsanex.**"});
        xStream.alias(alias, type);
        xStream.processAnnotations(type);
        return type.cast(xStream.fromXML(xml));
    }
}
