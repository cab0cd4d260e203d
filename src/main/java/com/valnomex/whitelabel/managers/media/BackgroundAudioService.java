/*
 * Plays audio in the background through a single MediaPlayer controlled by a MediaSessionCompat,
 * which this MediaBrowserServiceCompat exposes to browser clients from its own package. A
 * controller prepares a URI with title, description and artwork extras, then plays, pauses, stops
 * or seeks, or sends the custom commands "seek", "relative_seek", "poll_position" and "reset".
 * Each change republishes the playback state, and play and pause swap between an ongoing pause
 * notification and a dismissable play notification that share one id. Audio focus changes,
 * noisy-output broadcasts, hardware media buttons and playback completion all go through the same
 * session callback or state update. They share the player, session, duration and resume flag.
 */
package com.valnomex.whitelabel.managers.media;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.valnomex.wl.bmwmotorrad.R;

import java.io.IOException;
import java.util.List;

import unnamed.PlaybackNotificationBuilder;

public class BackgroundAudioService
        extends MediaBrowserServiceCompat
        implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * Both notification variants post under this id, so each replaces the other instead of
     * stacking, and stop, completion and destroy cancel it by the same id.
     */
    public static int notificationId = 8008130;


    /**
     * This field can be swapped for a new instance when setDataSource fails in onPrepareFromUri. A
     * replacement must go through initPlayer, or it loses its listeners, wake mode and stream
     * type.
     */
    private MediaPlayer player = new MediaPlayer();
    private MediaSessionCompat session;
    /**
     * Length in milliseconds. It is set to 0 for each new URI and holds that until onPrepared
     * stores the real value, so every clamped seek before then lands at 0 (seek to 3000 gives
     * min(3000, 0) = 0). A value of -1 makes the seek paths skip seeking.
     */
    private int duration;
    /**
     * Set only by a transient focus loss. Reset, a new URI, stop and every focus gain clear it, so
     * playback resumes at most once per loss.
     */
    private boolean resumeOnFocusGain;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires when the audio output becomes noisy, for example when headphones are
            // unplugged. Pauses as the pause button does, so the session state and notification
            // follow.
            if (player != null && player.isPlaying()) {
                sessionCallback.onPause();
            }
        }
    };

    /**
     * Runs on creation and again on each replacement player. The partial wake lock keeps the CPU
     * running while audio plays with the screen off.
     */
    private void initPlayer() {
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setVolume(1.0f, 1.0f);
        player.setOnCompletionListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnPreparedListener(this);
    }

    /**
     * Speed 1 lets controllers extrapolate the position from the moment of publication. If reading
     * the position throws, the state is published with position -1 and speed 0 instead of failing.
     */
    private void updatePlaybackState(int state) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        // Only a playing state exposes pause, and only a paused state exposes play; both expose
        // previous/next (the notification's 5 s seeks). Every other state exposes no actions.
        long seekActions = PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            builder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE | seekActions);
        }
        else if (state == PlaybackStateCompat.STATE_PAUSED) {
            builder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY | seekActions);

        }
        else {
            builder.setActions(0);
        }

        try {
            builder.setState(state, player.getCurrentPosition(), 1);
        }
        catch (Exception e) {
            builder.setState(state, -1, 0);
        }
        session.setPlaybackState(builder.build());
    }

    /**
     * extras must not be null, because it is read without a check. An empty title or description
     * is simply left out.
     */
    private void updateMetadata(Bundle extras) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        String title = extras.getString("title");
        String description = extras.getString("description");

        if (!TextUtils.isEmpty(title)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        }

        if (!TextUtils.isEmpty(description)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, description);
        }

        // The value is passed to decodeFile, so it must be a local file path. With no path, the
        // launcher icon is used.
        String artworkUrl = extras.getString("bitmap_path", null);
        if (TextUtils.isEmpty(artworkUrl)) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        }
        else {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeFile(artworkUrl));
        }
        // When this runs from onPrepareFromUri, duration has just been set to 0. onPrepared later
        // overwrites this key with the real length.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        session.setMetadata(builder.build());
    }

    /**
     * Must run before anything touches session. The component name and the broadcast PendingIntent
     * both send hardware media buttons to MediaButtonReceiver, and setSessionToken is what lets
     * browser clients connect to this session.
     */
    private void setupSession() {
        ComponentName eventReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        session = new MediaSessionCompat(getApplicationContext(), BackgroundAudioService.class.getSimpleName(), eventReceiver, null);
        session.setCallback(sessionCallback);
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
        session.setMediaButtonReceiver(pendingIntent);

        setSessionToken(session.getSessionToken());
    }

    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    /**
     * Posted while playing. The first action, Pause, is the only one in compact view, and ongoing
     * makes the notification non-dismissable. When the helper returns null, nothing is posted.
     */
    private void showPauseNotification() {
        NotificationCompat.Builder builder = PlaybackNotificationBuilder.buildNotification(this, session);

        if (builder == null) {
            return;
        }

        builder.addAction(new NotificationCompat.Action(R.drawable.player_pause_button, "Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));

        builder.addAction(R.drawable.player_back_5_button, "Back",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        builder.addAction(R.drawable.player_skip_5_button, "Forward",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(new int[]{0})
                .setShowCancelButton(true)
                .setMediaSession(session.getSessionToken()));

        builder.setSmallIcon(R.drawable.push_icon);
        builder.setOngoing(true);
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    /**
     * Posted while paused. It has the same layout as the pause notification, but the first action
     * is Play and ongoing is false, so the user can swipe it away.
     */
    private void showPlayNotification() {
        NotificationCompat.Builder builder = PlaybackNotificationBuilder.buildNotification(this, session);

        if (builder == null) {
            return;
        }

        // Both toggles send ACTION_PLAY_PAUSE, and the media button handling maps that to onPlay
        // or onPause depending on the current session state.
        builder.addAction(new NotificationCompat.Action(R.drawable.player_play_button, "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));

        builder.addAction(R.drawable.player_back_5_button, "Back",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        builder.addAction(R.drawable.player_skip_5_button, "Forward",
                MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(new int[]{0})
                .setShowCancelButton(true)
                .setMediaSession(session.getSessionToken()));

        builder.setSmallIcon(R.drawable.push_icon);
        builder.setOngoing(false);
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            // Any other command reaches only the superclass and produces no reply.
            switch (command) {
                case "relative_seek":
                    if (extras != null) {
                        // A bundle with no "value" gives 0, which seeks to the current position.
                        int value = extras.getInt("value");
                        try {
                            if (duration == -1) {
                                break;
                            }

                            // Clamps into [0, duration]. For example, position 58000 plus 5000
                            // with duration 60000 gives 60000, and position 2000 minus 5000 gives
                            // 0.
                            int newPosition = Math.max(Math.min(player.getCurrentPosition() + value, duration), 0);
                            player.seekTo(newPosition);
                            // Republishes the current state unchanged so controllers see the new
                            // position without a play or pause change.
                            updatePlaybackState(session.getController().getPlaybackState().getState());
                        }
                        catch (Exception e) {
                            Log.w(BackgroundAudioService.class.getSimpleName(), e.toString());
                        }
                        // The reply goes out even when the seek threw. When duration is -1, the
                        // break leaves the switch first, so no reply is sent.
                        if (cb != null) {
                            cb.send(0, null);
                        }
                    }
                    break;
                case "seek":
                    try {
                        if (extras != null) {
                            if (duration == -1) {
                                break;
                            }

                            int value = extras.getInt("value");
                            // An absolute seek is clamped the same way. The reply is sent only
                            // when the seek and state update succeed.
                            player.seekTo(Math.max(Math.min(value, duration), 0));
                            updatePlaybackState(session.getController().getPlaybackState().getState());
                            if (cb != null) {
                                cb.send(0, null);
                            }
                        }
                    }
                    catch (Exception e) {
                        Log.w(BackgroundAudioService.class.getSimpleName(), e.toString());
                    }
                    break;
                case "poll_position":
                    if (cb != null) {
                        Bundle pollResult = new Bundle();
                        // Position in milliseconds. Without a ResultReceiver there is nowhere to
                        // reply, so the command does nothing.
                        pollResult.putInt("position", player.getCurrentPosition());
                        cb.send(0, pollResult);
                    }
                    break;
                case "reset":
                    try {
                        // Returns the player to its idle state. The state is reported as paused
                        // rather than stopped, and the notification is left as it is.
                        player.reset();
                        resumeOnFocusGain = false;
                        updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
                    }
                    catch (Exception e) {
                        Log.w(BackgroundAudioService.class.getSimpleName(), e.toString());
                    }
                    break;
            }
        }

        // The notification's Back and Forward buttons reach the session as previous/next: they
        // seek 5 s like the player bar.
        @Override
        public void onSkipToPrevious() {
            Bundle extras = new Bundle();
            extras.putInt("value", -5000);
            // The null receiver means these seeks send no reply.
            onCommand("relative_seek", extras, null);
        }

        @Override
        public void onSkipToNext() {
            Bundle extras = new Bundle();
            extras.putInt("value", 5000);
            onCommand("relative_seek", extras, null);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pausing is skipped when the player is not playing, yet the paused state and the play
            // notification are still published. This lets a focus or noisy event that lost a race
            // still leave the session in a consistent paused state.
            if (player.isPlaying()) {
                player.pause();
            }
            updatePlaybackState(PlaybackStateCompat.STATE_PAUSED);
            showPlayNotification();
        }

        @Override
        public void onPlay() {
            super.onPlay();
            // If focus is denied, nothing changes: the session stays as it was and the player does
            // not start. State and notification are published before start, so the reported
            // position is the one from just before playback begins.
            if (requestAudioFocus()) {
                session.setActive(true);
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING);
                showPauseNotification();
                player.start();
            }
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            super.onPrepareFromUri(uri, extras);

            // Reset returns the player to idle so a new data source can be set. Clearing the flag
            // stops a focus gain from auto-starting the new audio after an earlier transient loss.
            player.reset();
            resumeOnFocusGain = false;
            duration = 0;

            try {
                try {
                    player.setDataSource(getApplicationContext(), uri);
                }
                catch (IllegalStateException err) {
                    player.release();
                    player = new MediaPlayer();
                    initPlayer();
                    player.setDataSource(getApplicationContext(), uri);
                }
                updateMetadata(extras);
                // Returns at once; onPrepared records the duration later. Preparing does not start
                // playback, so the controller has to send play afterwards.
                player.prepareAsync();
            }
            catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSeekTo(long position) {
            super.onSeekTo(position);

            try {
                if (duration == -1) {
                    return;
                }
                // Clamped to [0, duration], where duration is an int, so the cast below cannot
                // overflow. For example, 90000 with duration 60000 becomes 60000.
                position = Math.max(Math.min(position, duration), 0);
                player.seekTo((int) position);
                updatePlaybackState(session.getController().getPlaybackState().getState());
            }
            catch (Exception e) {
                Log.w(BackgroundAudioService.class.getSimpleName(), e.toString());
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            resumeOnFocusGain = false;
            // Only a playing player is paused and rewound. A player that is already paused keeps
            // its position while the state changes to stopped.
            if (player.isPlaying()) {
                player.pause();
                player.seekTo(0);
            }
            updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
            NotificationManagerCompat.from(BackgroundAudioService.this).cancel(notificationId);
        }
    };

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no break, the transient cases continue into the permanent-loss case, so all three
        // pause through sessionCallback. Only the transient cases record whether to resume.
        if (player == null) {
            return;
        }

        switch (focusChange) {
            // Ducking is handled the same as a transient loss: the player pauses instead of
            // lowering its volume, and resumes on gain if it was playing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                resumeOnFocusGain = player.isPlaying();
            case AudioManager.AUDIOFOCUS_LOSS:
                if (player.isPlaying()) {
                    sessionCallback.onPause();
                }
                break;

            // Regaining focus restarts only a player that a transient loss paused and that was not
            // stopped, reset or given new audio since, then restores full volume.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (resumeOnFocusGain && !player.isPlaying()) {
                    sessionCallback.onPlay();
                }
                resumeOnFocusGain = false;
                player.setVolume(1.0f, 1.0f);
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player rewinds to 0, so the next play starts from the beginning. The session reports
        // stopped and the notification is removed, the same as a stop.
        if (player.isPlaying()) {
            player.pause();
        }
        player.seekTo(0);
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
        NotificationManagerCompat.from(BackgroundAudioService.this).cancel(notificationId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The order matters: the listeners are set before any playback, and the session exists
        // before any callback or notification uses it. The noisy receiver stays registered until
        // onDestroy unregisters it.
        initPlayer();
        setupSession();
        registerNoisyReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Releases audio focus, the noisy receiver, the session, the player and the notification
        // that this service acquired.
        audioManager.abandonAudioFocus(this);
        unregisterReceiver(noisyReceiver);
        session.release();
        player.release();
        NotificationManagerCompat.from(this).cancel(notificationId);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Only this app's own package gets a root, named by the app_name string. Any other client
        // gets null, which refuses its connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // There are no browsable items, so every parent gets a null result.
        result.sendResult(null);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // duration is assigned before the metadata copy, so the seeks still get their bound
            // even if the copy throws and the exception is ignored.
            duration = mp.getDuration();
            // Copies the metadata set in onPrepareFromUri so title, subtitle and icon survive, and
            // replaces only the duration.
            session.setMetadata(new MediaMetadataCompat.Builder(session.getController().getMetadata())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build());

        }
        catch (Exception ignored) {

        }
    }

    /**
     * Nothing to do here, because every seek path republishes the state itself right after calling
     * seekTo.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handles media button intents delivered as start commands. Any other intent, or one
        // without a key event, goes straight to the superclass.
        if (player == null || intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (!intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            return super.onStartCommand(intent, flags, startId);
        }
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (keyEvent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        // previous/next buttons seek five seconds back/forward
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            try {
                if (duration != -1) {
                    // Clamped only at 0. For example, at 3000 the position becomes max(-2000, 0) =
                    // 0.
                    int newPosition = Math.max(player.getCurrentPosition() - (5 * 1000), 0);
                    player.seekTo(newPosition);
                    updatePlaybackState(session.getController().getPlaybackState().getState());
                }
            }
            catch (Exception e) {
                Log.w(BackgroundAudioService.class.getSimpleName(), e.toString());
            }
        }
        else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT) {
            try {
                if (duration != -1) {
                    // Clamped only at duration. For example, at 58000 with duration 60000 the
                    // position becomes 60000.
                    int newPosition = Math.min(player.getCurrentPosition() + (5 * 1000), duration);
                    player.seekTo(newPosition);
                    updatePlaybackState(session.getController().getPlaybackState().getState());
                }
            }
            catch (Exception e) {
                Log.w(BackgroundAudioService.class.getSimpleName(), e.toString());
            }
        }
        else {
            // Every other key is handed to the session, which dispatches it to sessionCallback,
            // for example play/pause to onPlay or onPause.
            MediaButtonReceiver.handleIntent(session, intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Uses the stream-based request, which is deprecated, for music with full gain. It returns
     * true only when focus is granted, and the focus is abandoned only in onDestroy.
     */
    @SuppressWarnings("deprecation")
    private boolean requestAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
