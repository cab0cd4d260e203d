package com.valnomex.whitelabel.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = RuntimePushTest.App.class)
public class RuntimePushTest {

    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
            super.onCreate();
        }
    }

    private FirebaseMessageService service;

    @Before
    public void setUp() {
        // The message service shows pushes on the screen the app has open.
        Robolectric.buildActivity(BaseActivity.class).setup();
        service = Robolectric.buildService(FirebaseMessageService.class).create().get();
    }

    private static CharSequence shownMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void pushNotificationIsShownOnTheCurrentScreen() {
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "New issue");
        message.putString("gcm.notification.body", "The May issue is out");
        service.onMessageReceived(new RemoteMessage(message));

        assertEquals("The May issue is out", shownMessage().toString());
    }

    @Test
    public void dataPushIsShownFromItsJsonAndBrokenJsonShowsNothing() {
        Bundle message = new Bundle();
        message.putString("data", "{\"title\":\"Hello\",\"alert\":\"Read now\"}");
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals("Read now", shownMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();

        Bundle broken = new Bundle();
        broken.putString("data", "{not json");
        service.onMessageReceived(new RemoteMessage(broken));
        assertNull(shownMessage());
    }
}
