package com.valnomex.whitelabel.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import standin.BackendServer;
import unnamed.AppConfig;
import unnamed.SettingsManager;

/** Token refresh as the manifest's filter starts it; a class of its own (see RuntimePushTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = RuntimePushTest.App.class)
public class TokenRefreshTest {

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

    @Test
    public void instanceIdEventKeepsAStoredTokenAndFetchesSettings() throws Exception {
        AppConfig.setBaseUrl(server.getBaseUrl());
        RuntimePushTest.createManifestProviders();
        Application app = RuntimeEnvironment.getApplication();
        Intent refresh = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());

        // No Play services to issue a token: nothing is kept, nothing fetched.
        RuntimePushTest.createManifestService(refresh).startCommand(0, 1);
        assertNull(FirebaseIdService.getToken());
        assertFalse(SettingsManager.getInstance().isFetching());

        // A token in the library's store, as Play services would leave it (sender id gcm_defaultSenderId).
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|000000000000|*", "{\"token\":\"stored-token\",\"appVersion\":\"0\",\"timestamp\":"
                        + System.currentTimeMillis() + "}").commit();
        RuntimePushTest.createManifestService(refresh).startCommand(0, 1);
        assertEquals("stored-token", FirebaseIdService.getToken());
        // The stand-in's settings/index answer is what the app now keeps.
        RuntimePushTest.waitFor(() -> SettingsManager.getInstance().getPreferences()
                .getString("previous_successful_settings", "").contains("Whitelabel"));
    }
}
