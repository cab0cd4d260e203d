/*
 * Lets reader screens control audio played by BackgroundAudioService through a MediaBrowserCompat
 * connection. initBrowser builds the browser and callbacks, connect opens the link, and on
 * connection a MediaControllerCompat is attached to the activity. Each transport method then looks
 * that controller up from the activity it is given and does nothing when none is attached. Session
 * events are relayed to registered PlaybackListeners. release drops the listeners, stops playback
 * and forgets the browser so that initBrowser can build a new one.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.valnomex.whitelabel.managers.media.BackgroundAudioService;
import com.valnomex.whitelabel.reader.ReaderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaybackManager {

    /**
     * Built by initBrowser and set back to null by release; connect and disconnect skip it while
     * it is null.
     */
    private MediaBrowserCompat mediaBrowser;
    /**
     * Created in initBrowser and registered on each new controller in onConnected.
     */
    private MediaControllerCompat.Callback controllerCallback;

    /**
     * Guards initBrowser, so a second call keeps the existing browser and the activity its
     * callbacks captured.
     */
    private boolean browserCreated = false;

    private static PlaybackManager instance;
    /**
     * Created by the first addListener and set back to null by release, so every dispatch checks
     * for null.
     */
    private List<PlaybackListener> listeners;

    private PlaybackManager() {
    }

    public static PlaybackManager getInstance() {

        if (instance == null) {
            instance = new PlaybackManager();
        }
        return instance;
    }

    public void playUri(Activity activity, String uri, Issue issue, String description) {

        // A missing activity or URI, or no attached controller, makes the call a silent no-op.
        if (activity == null || TextUtils.isEmpty(uri)) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        MediaControllerCompat.TransportControls controls = (controller == null) ? null : controller.getTransportControls();

        if (controls != null) {
            // Extras passed to the service: description always, title only when an issue is given,
            // and bitmap_path only when the thumbnail file exists on disk.
            Bundle bundle = new Bundle();
            bundle.putString("description", description);

            if (issue != null) {

                bundle.putString("title", issue.getName());

                String path = issue.getSquaredThumbnail(activity);
                if (!TextUtils.isEmpty(path) && (new File(path).exists())) {
                    bundle.putString("bitmap_path", path);
                }
            }
            // Prepares the media without starting it; playback needs a later play call.
            controls.prepareFromUri(Uri.parse(uri), bundle);
        }
    }

    public void release(Activity activity) {

        // Listeners are dropped before disconnecting, so none are called for the resulting stop.
        // Resetting browserCreated lets initBrowser build a fresh browser.
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
        disconnect(activity);
        mediaBrowser = null;
        browserCreated = false;

    }

    public void initBrowser(final ReaderActivity activity) {
        // The browser is only built here; connect() must be called separately.
        if (browserCreated) {
            return;
        }

        // The callbacks capture this activity, which becomes the host of the media controller
        // after connection.
        mediaBrowser = new MediaBrowserCompat(activity, new ComponentName(activity, BackgroundAudioService.class), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                super.onConnected();

                try {
                    // Built from the session token, which is only available once connected; a
                    // RemoteException from this constructor skips the listener notifications.
                    MediaControllerCompat mediaController = new MediaControllerCompat(activity, mediaBrowser.getSessionToken());
                    mediaController.registerCallback(controllerCallback);
                    // Attaching the controller to the activity is what lets the transport methods
                    // find it.
                    MediaControllerCompat.setMediaController(activity, mediaController);

                    if (listeners != null) {
                        for (PlaybackListener listener : listeners) {
                            listener.onConnected();
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnectionSuspended() {
                super.onConnectionSuspended();
                // Detaching makes later transport calls on this activity no-ops until it
                // reconnects.
                MediaControllerCompat.setMediaController(activity, null);

                if (listeners != null) {
                    for (PlaybackListener listener : listeners) {
                        listener.onConnectionSuspended();
                    }
                }
            }
        }, null);

        // Forwards the session's metadata and playback-state changes to each registered listener.
        controllerCallback = new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                super.onMetadataChanged(metadata);

                if (listeners != null) {
                    for (PlaybackListener listener : listeners) {
                        listener.onMetadataChanged(metadata);
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                super.onPlaybackStateChanged(state);

                if (listeners != null) {
                    for (PlaybackListener listener : listeners) {
                        listener.onPlaybackStateChanged(state);
                    }
                }
            }
        };

        browserCreated = true;
    }

    public void addListener(PlaybackListener listener) {

        if (this.listeners == null) {
            this.listeners = new ArrayList<>();
        }

        // Listeners that are equal to one already in the list are not added again.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void pause(Activity activity) {

        if (activity == null) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        MediaControllerCompat.TransportControls controls = (controller == null) ? null : controller.getTransportControls();

        if (controls != null) {
            controls.pause();
        }

    }

    public void play(Activity activity) {

        if (activity == null) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        MediaControllerCompat.TransportControls controls = (controller == null) ? null : controller.getTransportControls();

        if (controls != null) {
            controls.play();
        }
    }

    public void relativeSeek(Activity activity, int value, ResultReceiver receiverCallback) {

        if (activity == null) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        MediaControllerCompat.TransportControls controls = (controller == null) ? null : controller.getTransportControls();

        if (controls != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            // Sent as a custom session command named "relative_seek" with the amount under
            // "value", and any result is delivered to receiverCallback. controls is checked only
            // as a sign that a controller is attached.
            controller.sendCommand("relative_seek", bundle, receiverCallback);
        }
    }

    public void seekTo(Activity activity, int value, ResultReceiver receiverCallback) {

        if (activity == null) {
            return;
        }

        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        MediaControllerCompat.TransportControls controls = (controller == null) ? null : controller.getTransportControls();

        if (controls != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("value", value);
            // Same as relativeSeek, but with the command name "seek".
            controller.sendCommand("seek", bundle, receiverCallback);
        }
    }


    public void stop(Activity activity) {

        if (activity == null) {
            return;
        }

        final MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        final MediaControllerCompat.TransportControls controls = (controller == null) ? null : controller.getTransportControls();

        if (controls != null) {
            // Unlike disconnect, this leaves the notification and the connection in place.
            controls.stop();
        }
    }

    public void removeListener(PlaybackListener listener) {

        if (this.listeners != null) {
            // Safe to call after release has cleared the list.
            this.listeners.remove(listener);
        }
    }

    public void connect() {

        // Does nothing before initBrowser or after release, and skips a browser that is already
        // connected.
        if (mediaBrowser != null && !mediaBrowser.isConnected()) {
            mediaBrowser.connect();
        }
    }

    // Stops playback, removes the playback notification and disconnects from the service.
    public void disconnect(Activity activity) {

        if (activity != null) {
            MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
            if (controller != null && controller.getTransportControls() != null) {
                // Playback is stopped before the notification is removed and the link is closed.
                controller.getTransportControls().stop();
            }
            // The notification id comes from BackgroundAudioService, so both sides must use the
            // same constant.
            NotificationManagerCompat.from(activity).cancel(BackgroundAudioService.notificationId);
        }

        // With a null activity, only this step runs.
        if (mediaBrowser != null && mediaBrowser.isConnected()) {
            mediaBrowser.disconnect();
        }

    }

    /**
     * Implemented by screens that react to connection and playback changes; calls arrive from the
     * browser and controller callbacks set up in initBrowser.
     */
    public interface PlaybackListener {

        void onConnected();

        void onMetadataChanged(MediaMetadataCompat metadata);

        void onPlaybackStateChanged(PlaybackStateCompat state);

        void onConnectionSuspended();

    }
}
