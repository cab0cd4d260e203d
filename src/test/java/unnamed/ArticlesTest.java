/*
 * Tests the article reader under Robolectric against a local BackendServer. setUp points AppConfig
 * at that server, then fetches issue 1001 through LibraryJobsTest.fetch. It waits until the
 * download has produced the text-mode articles and hotspots, then appends a hotspot so the pager
 * shows two articles. The reader tests build ReaderActivity_ through reader() and open the pager
 * or gallery from the first hotspot. The audio tests drive BackgroundAudioService directly through
 * the nested Audio helper, which reaches private fields by reflection and idles the main looper
 * before each read. tearDown releases the PlaybackManager singleton against the last activity and
 * stops the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.LibraryJobsTest.await;
import static unnamed.LibraryJobsTest.fetch;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.managers.media.BackgroundAudioService;
import com.valnomex.whitelabel.reader.ReaderActivity_;
import com.valnomex.wl.bmwmotorrad.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.BackendServer;

/** Text articles, their gallery and their audio, on issue 1001 of the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {

    private BackendServer server;
    private Issue issue;
    /**
     * Set only by reader(); it stays null in the audio-only tests, and tearDown relies on that to
     * skip the playback release.
     */
    private ActivityController<ReaderActivity_> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and getBaseUrl then reports the real address.
        // AppConfig must get it before fetch() makes any request.
        server = new BackendServer(0, new File("stubs/server/data"));
        server.start();
        AppConfig.setBaseUrl(server.getBaseUrl());
        issue = fetch();
        issue.startDownload();
        // Polls on the test thread and idles the main looper between checks, for up to 20 seconds.
        // The hotspots must exist before the tests read get(0) from them.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !issue.isDownloading() && issue.getXFormArticles() != null && issue.getXFormHotspots() != null;
            }
        });
        // The data's hotspots point to a1 only; a second one to a2 gives the pager two articles (a3 stays out).
        String hotspots = issue.getXFormHotspotsJson();
        // Drops the array's closing bracket, then appends a comma, the new element and the bracket
        // again. This needs the stored JSON to end exactly with ']' and to hold at least one
        // element.
        issue.setXFormHotspotsJson(hotspots.substring(0, hotspots.length() - 1)
                + ",{\"id\":\"h4\",\"type\":7,\"page\":3,\"textmode_article_id\":\"a2\"}]");
        // Every source the shadow player prepares reports a 60000 ms duration and no preparation
        // delay. That duration is the upper bound that relativeSeekStaysWithinTheAudio checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // Audio-only tests never build the activity, so there is nothing to release.
        if (controller != null) {
            // What the reader's onDestroy does for playback; the manager outlives each test's activity.
            PlaybackManager.getInstance().release(controller.get());
        }
        server.stop();
    }

    /**
     * Advances the paused main looper's clock by ms and runs the tasks that fall due. This lets
     * fragment transactions and delayed posts complete before the asserts.
     */
    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each call creates a new Audio, and with it a new service instance, and replaces controller.
     * The extra selects issue 1001, fetched in setUp.
     */
    private ReaderActivity_ reader() {
        // The reader's media browser binds to the audio service, as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BackgroundAudioService.class),
                new Audio().service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity_.class)
                .putExtra("reader_issue_id_extra_key", "1001");
        // setup() drives the activity through create, start, resume and visible. The 100 ms idle
        // lets its posted startup work run.
        controller = Robolectric.buildActivity(ReaderActivity_.class, intent).setup();
        idleFor(100);
        return controller.get();
    }

    /**
     * Opens text mode from the first hotspot, the one pointing at a1, with the chosen article
     * selected. Returns null if no fragment carries the tag after the 400 ms idle.
     */
    private ArticlePagerFragment openArticle(String articleId) {
        ReaderActivity_ activity = reader();
        activity.openArticleTextMode(issue.getXFormHotspots().get(0), articleId);
        idleFor(400);
        return (ArticlePagerFragment) activity.getSupportFragmentManager().findFragmentByTag("ArticlePagerFragment");
    }

    private BaseArticleFragment page(ArticlePagerFragment pager, int position) {
        // The cast reaches getFragment, which returns the fragment the adapter holds for a 0-based
        // position.
        return ((ArticleTextPagerAdapter) pager.pager.getAdapter()).getFragment(position);
    }

    @Test
    public void opensAnArticleAndPagesThroughTheArticles() {
        // Choosing a1 selects position 0. Paging to 1 must retitle the pager and hide the TTS
        // button, and back must pop the whole pager fragment.
        ArticlePagerFragment pager = openArticle("a1");
        assertEquals(0, pager.pager.getCurrentItem());
        assertEquals("A walk along the coast", pager.titleView.getText().toString());
        BaseArticleFragment first = page(pager, 0);
        // The article body reaches the web view through loadDataWithBaseURL, so the shadow's last
        // call holds the HTML.
        String html = shadowOf(first.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("twelve kilometres"));
        assertEquals(View.VISIBLE, first.galleryHolder.getVisibility());
        assertEquals(2, first.galleryPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, pager.ttsButton.getVisibility());

        pager.pager.setCurrentItem(1);
        idleFor(100);
        assertEquals("Lighthouses", pager.titleView.getText().toString());
        assertEquals(View.GONE, pager.ttsButton.getVisibility());

        controller.get().onBackPressed();
        idleFor(400);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("ArticlePagerFragment"));
    }

    @Test
    public void textZoomOfOneArticleReachesTheOthers() {
        ArticlePagerFragment pager = openArticle("a1");
        BaseArticleFragment first = page(pager, 0);
        BaseArticleFragment second = page(pager, 1);
        // ZoomBridge is an inner class, so it is created from the first fragment, standing in for
        // that page's script reporting zoom 1.5. The asserts show the other page receives the new
        // zoom as a javascript: URL, while the reporting page gets no load at all.
        first.new ZoomBridge().zoomHasBeenUpdated(1.5f);
        assertEquals("javascript:ZoomManager.updateWithZoom(1.5);", shadowOf(second.webView).getLastLoadedUrl());
        assertNull(shadowOf(first.webView).getLastLoadedUrl());
    }

    @Test
    public void opensTheImageGalleryOfAnArticle() {
        ReaderActivity_ activity = reader();
        activity.openArticleGallery(issue.getXFormHotspots().get(0), "a1");
        idleFor(400);
        BaseGalleryFragment gallery = (BaseGalleryFragment) activity.getSupportFragmentManager().findFragmentByTag("BaseGalleryFragment");
        assertEquals(2, gallery.viewPager.getAdapter().getCount());
        // The gallery pager's first child is the view for its first slide. It is null if the
        // adapter has not laid out a page.
        SimpleDraweeView image = (SimpleDraweeView) gallery.viewPager.getChildAt(0);
        assertNotNull(image);
        // onFragmentBack with null must remove the gallery fragment once the transaction runs, as
        // the next assert checks.
        activity.onFragmentBack(null);
        idleFor(400);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BaseGalleryFragment"));
    }

    /**
     * Wraps one BackgroundAudioService created through Robolectric. The reflected field names
     * sessionCallback, session and player must match the service's private fields. Each query
     * idles the main looper first, so work the service posted there runs before the value is read.
     */
    private static class Audio {
        final ServiceController<BackgroundAudioService> controller = Robolectric.buildService(BackgroundAudioService.class).create();
        final BackgroundAudioService service = controller.get();
        final MediaSessionCompat.Callback callback = ReflectionHelpers.getField(service, "sessionCallback");
        final MediaSessionCompat session = ReflectionHelpers.getField(service, "session");

        /**
         * Calls the session callback as a controller's prepareFromUri would, and returns this so
         * it chains onto new Audio().
         */
        Audio prepare(String url, Bundle extras) {
            callback.onPrepareFromUri(Uri.parse(url), extras);
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        int state() {
            shadowOf(Looper.getMainLooper()).idle();
            // Reads the state from the session's own controller, which is what connected clients
            // see, rather than from the player.
            return session.getController().getPlaybackState().getState();
        }

        Notification notification() {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // Looks the notification up by the service's public notificationId. It is null once
            // the notification is cancelled, which the stop step checks.
            return shadowOf(manager).getNotification(BackgroundAudioService.notificationId);
        }

        /**
         * Sends a custom command with the amount under key "value" and returns the receiver's
         * result code. It returns -1 if no result arrived by the time the looper idled.
         */
        int seek(String command, int value) {
            Bundle extras = new Bundle();
            extras.putInt("value", value);
            final int[] reply = {-1};
            // A ResultReceiver built without a handler delivers its result directly on the thread
            // that sends it.
            callback.onCommand(command, extras, new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    reply[0] = resultCode;
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
            return reply[0];
        }

        int position() {
            shadowOf(Looper.getMainLooper()).idle();
            // Reads the position from the service's MediaPlayer field rather than from the
            // session's playback state.
            return ((android.media.MediaPlayer) ReflectionHelpers.getField(service, "player")).getCurrentPosition();
        }
    }

    @Test
    public void playsPausesSeeksAndStopsTheArticleAudioWithItsNotification() {
        // The mp3 URL comes from stored article a1 and must start with the local server's base
        // URL.
        String mp3 = issue.getXFormArticle("a1").getMp3Url();
        assertTrue(mp3.startsWith(server.getBaseUrl()));
        Bundle extras = new Bundle();
        extras.putString("title", issue.getName());
        extras.putString("description", "A walk along the coast");
        Audio audio = new Audio().prepare(mp3, extras);

        audio.callback.onPlay();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, audio.state());
        Notification shown = audio.notification();
        // While playing, the first action is Pause and the notification is ongoing. After the
        // pause below, it becomes Play and loses FLAG_ONGOING_EVENT.
        assertEquals("Pause", shown.actions[0].title);
        assertEquals("Back", shown.actions[1].title);
        assertEquals("Forward", shown.actions[2].title);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The absolute seek to 30000 ms answers code 0. The relative seeks then move by 5000 ms
        // from there: 30000 to 35000 and back to 30000.
        assertEquals(0, audio.seek("seek", 30000));
        assertEquals(30000, audio.position());
        assertEquals(0, audio.seek("relative_seek", 5000));
        assertEquals(35000, audio.position());
        assertEquals(0, audio.seek("relative_seek", -5000));
        assertEquals(30000, audio.position());
        // Skip next and previous behave as 5000 ms jumps here: 30000 to 35000, then back to 30000.
        audio.callback.onSkipToNext();
        assertEquals(35000, audio.position());
        audio.callback.onSkipToPrevious();
        assertEquals(30000, audio.position());

        audio.callback.onPause();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, audio.state());
        assertEquals("Play", audio.notification().actions[0].title);
        assertFalse((audio.notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Stop must cancel the notification, not just update it.
        audio.callback.onStop();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, audio.state());
        assertNull(audio.notification());
    }

    @Test
    public void headsetUnplugPausesLikeThePauseButton() {
        Audio audio = new Audio().prepare(server.getBaseUrl() + "files/audio/coast.mp3", new Bundle());
        audio.callback.onPlay();
        // Sent through the service's own context, so any receiver the service registered for this
        // action gets it.
        audio.service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(PlaybackStateCompat.STATE_PAUSED, audio.state());
        assertEquals("Play", audio.notification().actions[0].title);
    }

    @Test
    public void focusGainResumesOnlyAudioThatATransientLossPaused() {
        Audio audio = new Audio().prepare(server.getBaseUrl() + "files/audio/coast.mp3", new Bundle());
        audio.callback.onPlay();
        // A transient loss while playing pauses, and the following gain resumes.
        audio.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, audio.state());
        audio.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, audio.state());

        // Paused by the user before the loss, the audio must stay paused when focus comes back.
        audio.callback.onPause();
        audio.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        audio.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, audio.state());

        // Stopped during the loss, as leaving the reader does: it stays stopped.
        audio.callback.onPlay();
        audio.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        audio.callback.onStop();
        audio.service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, audio.state());
    }

    @Test
    public void destroyingTheAudioServiceReleasesItsPlayer() {
        Audio audio = new Audio().prepare(server.getBaseUrl() + "files/audio/coast.mp3", new Bundle());
        audio.callback.onPlay();
        // Captured before destroy, because the field may be cleared. END is the shadow state after
        // release().
        android.media.MediaPlayer player = ReflectionHelpers.getField(audio.service, "player");
        audio.controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void relativeSeekStaysWithinTheAudio() {
        // With the 60000 ms duration from setUp, 3000 minus 5000 clamps to 0 and 58000 plus 5000
        // clamps to 60000.
        Audio audio = new Audio().prepare(server.getBaseUrl() + "files/audio/coast.mp3", new Bundle());
        audio.seek("seek", 3000);
        audio.seek("relative_seek", -5000);
        assertEquals(0, audio.position());
        audio.seek("seek", 58000);
        audio.seek("relative_seek", 5000);
        assertEquals(60000, audio.position());
    }

    @Test
    public void pagerHoldsTheHotspotArticlesInIssueOrderAndStartsAtTheChosenOne() {
        // Opening a2 still builds the pager from every hotspot article in issue order, so a1 stays
        // at 0 and a2 starts selected at 1. The share button carries the current article id and
        // the issue's share template as view tags.
        ArticlePagerFragment pager = openArticle("a2");
        assertEquals(2, pager.pager.getAdapter().getCount());
        assertEquals(1, pager.pager.getCurrentItem());
        assertEquals("a1", page(pager, 0).getArticle().getId());
        assertEquals("Lighthouses", pager.titleView.getText().toString());
        assertEquals("a2", pager.shareButton.getTag(R.id.share_article_id));
        assertEquals("https://www.publisher.example/share/1001/{page}", pager.shareButton.getTag(R.id.share_url));
    }

    @Test
    public void playerBarFollowsThePlaybackState() {
        // Calls the fragment's controller callbacks directly with hand-built metadata and states,
        // bypassing the service.
        ArticlePagerFragment pager = openArticle("a1");
        assertFalse(pager.seekBar.isEnabled());
        pager.onMetadataChanged(new MediaMetadataCompat.Builder()
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 95000).build());
        assertTrue(pager.seekBar.isEnabled());
        // A 95000 ms duration gives a max of 95, so the seek bar counts whole seconds. 95 s shows
        // as 01:35 in mm:ss.
        assertEquals(95, pager.seekBar.getMax());
        assertEquals("01:35", pager.maxTimeView.getText().toString());

        pager.onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 65000, 1).build());
        assertEquals(View.GONE, pager.playButton.getVisibility());
        assertEquals(View.VISIBLE, pager.pauseButton.getVisibility());
        // 65000 ms shows as 01:05, and playing swaps the play button for pause.
        assertEquals("01:05", pager.currentTimeView.getText().toString());

        pager.onPlaybackStateChanged(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_STOPPED, 65000, 1).build());
        // Stopped resets the shown time and progress to zero, even though the state still carries
        // position 65000.
        assertEquals(View.VISIBLE, pager.playButton.getVisibility());
        assertEquals("00:00", pager.currentTimeView.getText().toString());
        assertEquals(0, pager.seekBar.getProgress());
    }
}
