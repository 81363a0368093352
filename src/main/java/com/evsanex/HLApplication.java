/*
 * Starts the app's process-wide services in onCreate: push notifications, deep linking, the saved
 * user, a Volley request queue with disk and memory image caches, purchases, downloads, Facebook
 * and Google Analytics, and finally the audio player service. The running instance is kept in a
 * static field, so other classes reach it and its managers through get(). A Picasso client is
 * built lazily, and a notification handler opens LibraryActivity with the tapped notification's
 * custom URL.
 */
package com.evsanex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evsanex.activities.LibraryActivity;
import com.evsanex.audiobook.AudioPlayerService;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.user.PurchaseManager;
import com.evsanex.user.User;
import com.evsanex.utils.CachedImageRequest;
import com.evsanex.utils.LruBitmapCache;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class HLApplication extends MultiDexApplication {
    public static final int SCHEMA_VERSION = 7;
    private static Picasso picasso;
    private static Tracker tracker;
    private static HLApplication instance;
    private Handler handler;
    private CallbackManager callbackManager;
    private PurchaseManager purchaseManager;
    private DownloadServiceHelper downloadServiceHelper;
    public static final String LOG_TAG = "HLApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // Verbose logging goes to logcat while in-app alert dialogs stay off; the app id comes
        // from string resources.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));
        OneSignal.setNotificationOpenedHandler(new NotificationHandler());
        Branch.getAutoInstance(this);

        // Set before the user restore and the managers below, so code reached from them that calls
        // get() receives this application instead of null.
        instance = this;
        handler = new Handler();

        User.get().restoreFromPrefs();

        // The disk cache is sized at five times LruBitmapCache.getCacheSize, and the in-memory
        // bitmap cache below gets twice that value.
        Cache cache = new DiskBasedCache(getCacheDir(), LruBitmapCache.getCacheSize(this) * 5);
        Network network = new BasicNetwork(new HurlStack());
        RequestQueue requestQueue = new RequestQueue(cache, network);

        requestQueue.start();
        callbackManager = CallbackManager.Factory.create();
        purchaseManager = new PurchaseManager(this);
        purchaseManager.setup();
        downloadServiceHelper = new DownloadServiceHelper(this);
        // Image requests go through CachedImageRequest, decoded as RGB_565 at two bytes per pixel
        // instead of four; a null bitmap is reported as an error, so listeners get a failure
        // rather than a null image.
        new ImageLoader(requestQueue, new LruBitmapCache(LruBitmapCache.getCacheSize(this) * 2)) {
            @Override
            protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                                       ImageView.ScaleType scaleType, final String cacheKey) {
                return new CachedImageRequest(requestUrl, bitmap -> {
                    if (bitmap == null) {
                        onGetImageError(cacheKey, new VolleyError("Unrecognized error. Response is null"));
                    }
                    else {
                        onGetImageSuccess(cacheKey, bitmap);
                    }
                }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, error -> onGetImageError(cacheKey, error));
            }
        };

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        initializeGa();

        Intent intent = new Intent(this, AudioPlayerService.class);
        // From Android O onward, a service started while the app may be in the background must use
        // startForegroundService, and the service then has to call startForeground shortly after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void initializeGa() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(getString(R.string.tracking_id));
    }

    public void postOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Built on first call with a 100 * 1024 * 1024 = 104,857,600-byte OkHttp disk cache; it uses
     * instance, so it must not be called before onCreate.
     */
    public static Picasso picasso() {
        if (picasso == null) {
            picasso = new Picasso.Builder(instance).downloader(new OkHttp3Downloader(instance, 100 * 1024 * 1024L)).build();
        }

        return picasso;
    }

    /**
     * Stays null until initializeGa runs near the end of onCreate.
     */
    public static Tracker getTracker() {
        return tracker;
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    public PurchaseManager getPurchaseManager() {
        return purchaseManager;
    }

    public DownloadServiceHelper getDownloadServiceHelper() {
        return downloadServiceHelper;
    }


    public static HLApplication get() {
        return instance;
    }

    /**
     * Runs when the user opens a OneSignal notification and passes its optional customURL value to
     * LibraryActivity in the notification extra.
     */
    private class NotificationHandler implements OneSignal.OSNotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            Log.i("OSNotification", "result.notification.toJSONObject(): " + result.getNotification().toJSONObject());
            // Stays null when there is no additional data or it lacks customURL, because getString
            // then throws and the exception is only printed; LibraryActivity still starts, with a
            // null extra.
            String customKey = null;
            JSONObject data = result.getNotification().getAdditionalData();
            if (data != null) {
                try {
                    customKey = data.getString("customURL");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Intent notification = new Intent(getApplicationContext() , LibraryActivity.class);
            // NEW_TASK is required because the start comes from the application context, not an
            // activity; REORDER_TO_FRONT brings an existing LibraryActivity forward instead of
            // stacking another.
            notification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            notification.putExtra("notification", customKey);
            getApplicationContext().startActivity(notification);
        }
    }
}
