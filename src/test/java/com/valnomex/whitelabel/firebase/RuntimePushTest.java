/*
 * Delivers Firebase pushes the way the system would. A c2dm RECEIVE broadcast is built for the
 * app's package and sent as an ordered broadcast, and the service the receiver asked for is then
 * created and started by hand, since Robolectric runs no started service itself. One BackendServer
 * serves the whole class. The App subclass fills in nativeLibraryDir before
 * MainApplication.onCreate. createManifestProviders, createManifestService and waitFor are
 * package-visible and are reused by TokenRefreshTest. The test first brings the app to the main
 * screen, then checks which push shows which alert.
 */
package com.valnomex.whitelabel.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.widget.TextView;

import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.SplashActivity_;
import com.valnomex.whitelabel.main.MainActivity_;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.BackendServer;
import unnamed.AppConfig;

/**
 * Pushes as the system delivers them: a c2dm RECEIVE broadcast to the manifest's receiver. Firebase
 * keeps its app and stores in statics for the life of the process, so each Firebase job has a test
 * class (a process) of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RuntimePushTest.App.class)
public class RuntimePushTest {

    /**
     * Sets nativeLibraryDir, which Robolectric's ApplicationInfo leaves unset, to the cache
     * directory path before MainApplication.onCreate runs.
     */
    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
            super.onCreate();
        }
    }

    /**
     * Shared by every test in the class; started once before them and stopped once after.
     */
    static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer(0, new File("stubs/server/data"));
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Polls for up to 5 seconds, idling the main looper and sleeping 20 ms between checks. The
     * final assert re-checks the condition and fails with "timed out" if it still does not hold.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The system creates the manifest's providers as the process starts; Robolectric only on first use. */
    @SuppressWarnings("unchecked")
    static void createManifestProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS fills in providers. If the manifest declares none, the array is null and
        // the loop throws NullPointerException. Each provider is created with its own
        // ProviderInfo, so its manifest authority applies.
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    /** Creates the service that the manifest resolves the intent to, as the system does. */
    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> createManifestService(Intent intent) throws Exception {
        // resolveService returns null when no manifest service matches the intent, which throws
        // here. The service is only created; the caller decides when to call startCommand.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
        return Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
    }

    /**
     * Extras come in pairs: deliver("a", "1", "b", "2") puts a=1 and b=2. An odd number of extra
     * arguments throws ArrayIndexOutOfBoundsException on more[i + 1].
     */
    private static void deliver(String key, String value, String... more) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        push.putExtra(key, value);
        for (int i = 0; i < more.length; i += 2) {
            push.putExtra(more[i], more[i + 1]);
        }
        // The broadcast has no receiver permission; idling the main looper afterwards lets the
        // receiver run before the started service is looked up.
        app.sendOrderedBroadcast(push, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The library's receiver starts the MESSAGING_EVENT service; Robolectric runs no started service itself.
        Intent started = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1, as a first start would have.
        createManifestService(started).startCommand(0, 1);
    }

    /**
     * Null when no dialog exists or the latest one is dismissed. The test dismisses each alert so
     * that the next waitFor waits for a new dialog.
     */
    private static CharSequence shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void pushesDeliveredAsBroadcastsShowTheirAlertOnTheCurrentScreen() throws Exception {
        AppConfig.setBaseUrl(server.getBaseUrl());
        // Providers are created before the first activity, matching process start.
        createManifestProviders();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        // The splash's next intent opens MainActivity_, so pushes arrive with the main screen
        // current.
        Robolectric.buildActivity(MainActivity_.class, shadowOf(splash).getNextStartedActivity()).setup();

        // With the notification keys set, the alert shows the body, not the title.
        deliver("gcm.n.e", "1", "gcm.notification.title", "New issue", "gcm.notification.body", "The May issue is out");
        waitFor(() -> shownMessage() != null);
        assertEquals("The May issue is out", shownMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // A data payload: the alert shows its alert field.
        deliver("data", "{\"title\":\"Hello\",\"alert\":\"Read now\"}");
        waitFor(() -> shownMessage() != null);
        assertEquals("Read now", shownMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Broken JSON shows nothing: the next push's alert is the only one that follows.
        int shown = ShadowDialog.getShownDialogs().size();
        deliver("data", "{not json");
        deliver("data", "{\"alert\":\"Next\"}");
        waitFor(() -> shownMessage() != null);
        assertEquals("Next", shownMessage().toString());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }
}
