package com.evsanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evsanex.activities.LibraryActivity;
import com.evsanex.api.request.RequestService;
import com.evsanex.download.DownloadService;
import com.evsanex.server.LibraryServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app's host pieces that Robolectric leaves to the system: services, the server stand-in. */
public final class AppTestHelper {
    /** The request intents that runServices ran. */
    public static final List<Intent> requests = new ArrayList<>();
    private static LibraryServer server;

    private AppTestHelper() {
    }

    public static HLApplication app() {
        return (HLApplication) RuntimeEnvironment.getApplication();
    }

    public static LibraryServer startServer() {
        return startServer(new File("stubs/server"));
    }

    /** One server a JVM, on the port of R.string.server_url; a new data folder replaces the old server. */
    public static LibraryServer startServer(File dataDir) {
        if (server != null) {
            server.stop();
        }
        LibraryServer started = new LibraryServer(Uri.parse(app().getString(R.string.server_url)).getPort(), dataDir);
        started.start();
        return server = started;
    }

    /** Hands the app's DownloadServiceHelper a running DownloadService, as the system would. */
    public static DownloadService connectDownloadService() {
        idle();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        ComponentName name = new ComponentName(app(), DownloadService.class);
        for (ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
            connection.onServiceConnected(name, service.onBind(new Intent()));
        }
        idle();
        return service;
    }

    /** Runs every recorded start of the request service, kept in {@link #requests}; other starts are dropped. */
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (RequestService.class.getName().equals(intent.getComponent().getClassName())) {
                requests.add(intent);
                Robolectric.buildService(RequestService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs services and the main looper until the condition holds, for up to 10 s. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            runServices();
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    public static LibraryActivity startActivity() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("privacy_policy_accepted", true).commit();
        return Robolectric.buildActivity(LibraryActivity.class).setup().get();
    }
}
