/*
 * Shows one issue's articles in a swipeable pager, with a toolbar that slides away on scroll and
 * an audio player bar for articles that carry an MP3 URL. onCreate keeps only the articles that a
 * text-mode hotspot points at, builds the adapter from them and starts a 500 ms poll of the media
 * controller's position. setupViews wires the listeners once the views are bound and attaches the
 * adapter after a delay. Each page selection disconnects and reconnects the PlaybackManager and
 * refreshes the title, share tags and TTS button. The PlaybackListener callbacks load audio and
 * push duration, state and position into the seek bar and time labels, which count whole seconds
 * while the player reports milliseconds.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.views.ArticleViewPager;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ArticlePagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PlaybackManager.PlaybackListener {

    /**
     * Static, so every instance of this fragment shares one handler on the thread that loaded the
     * class; onDestroy removes this instance's poll task from it.
     */
    private static Handler progressHandler = new Handler();

    protected ArticleViewPager pager;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected ImageButton shareButton;
    protected ImageButton ttsButton;
    protected ImageButton backButton;
    protected ImageButton playButton;
    protected ImageButton pauseButton;
    protected ImageButton stopButton;
    protected ImageButton skipButton;
    protected LinearLayout playerBar;
    protected SeekBar seekBar;
    protected TextView currentTimeView;
    protected TextView maxTimeView;

    /**
     * Index of the opening article within the filtered articles list, not within the issue's full
     * article list.
     */
    protected int startPosition;
    protected String currentArticleId;
    /**
     * Changes only when the player bar animation ends; it is saved and restored by the subclass
     * across recreation.
     */
    protected boolean showingPlayerBar;
    protected XFormArticle currentArticle;

    private String issueId;

    private List<XFormArticle> articles;
    private ArticleTextPagerAdapter articleAdapter;
    private Issue issue;

    /**
     * Accumulated scroll distance, kept between 0 and 400, that scrollToolbar compares against its
     * 200 hide threshold.
     */
    private int scrollOffset = 0;
    private boolean toolbarVisible = true;
    private boolean toolbarAnimating = false;
    /**
     * True while the user drags the seek bar, so polled positions don't overwrite the thumb
     * mid-drag.
     */
    private boolean seekTracking = false;

    /**
     * Asks the media session for its position every 500 ms through a custom "poll_position"
     * command and writes the returned millisecond position into the seek bar and current time
     * label.
     */
    private final Runnable pollPositionTask = new Runnable() {
        @Override
        public void run() {
            if (!seekTracking) {
                Activity activity = currentActivity();
                if (activity != null) {
                    MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
                    if (controller != null) {
                        controller.sendCommand("poll_position", null, new ResultReceiver(null) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                                if (resultData != null) {
                                    updateProgress(resultData.getInt("position", 0));
                                }
                            }
                        });
                    }
                }
            }
            // Reposts itself even while dragging or detached, so polling keeps going until
            // onDestroy removes the callback.
            progressHandler.postDelayed(pollPositionTask, 500);
        }
    };

    /**
     * Seeks to an absolute millisecond position; once the player answers, syncPosition reads the
     * new position back into the UI.
     */
    private void seekPlayerTo(int position) {
        PlaybackManager.getInstance().seekTo(currentActivity(), position, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                syncPosition();
            }
        });
    }

    /**
     * Takes milliseconds and shows whole seconds: 3725000 ms becomes 3725 s, 1 h 2 min 5 s, shown
     * as "01:02:05"; 65000 ms has zero hours and shows "01:05".
     */
    private void updateProgress(long currentPlaybackPos) {
        // Zero and negative positions fall to the else branch and show "00:00".
        if (currentPlaybackPos > 0) {
            currentPlaybackPos /= 1000;
            // A position past the seek bar's maximum (its duration in seconds) is shown as 0.
            if (this.seekBar != null && currentPlaybackPos > this.seekBar.getMax()) {
                currentPlaybackPos = 0;
            }
            int hours = (int) (currentPlaybackPos / 3600);
            int minutes = (int) (currentPlaybackPos % 3600 / 60);
            int seconds = (int) (currentPlaybackPos % 60);

            // Views are only set when the value differs, since this runs every 500 ms from the
            // poll and on every state change.
            if (seekBar != null && seekBar.getProgress() != currentPlaybackPos) {
                seekBar.setProgress((int) currentPlaybackPos);
            }
            // A disabled time label keeps its text here; the else branch writes "00:00" whether or
            // not the label is enabled.
            if (currentTimeView != null && currentTimeView.isEnabled()) {
                if (hours != 0) {
                    String duration = String.format(Locale.UK, "%02d:%02d:%02d", hours, minutes, seconds);
                    if (!currentTimeView.getText().equals(duration)) {
                        currentTimeView.setText(duration);
                    }
                } else {
                    String duration = String.format(Locale.UK, "%02d:%02d", minutes, seconds);
                    if (!currentTimeView.getText().equals(duration)) {
                        currentTimeView.setText(duration);
                    }
                }
            }
        } else {
            // A non-positive position resets the seek bar to 0 and the label to "00:00".
            if (seekBar != null && seekBar.getProgress() != 0) {
                seekBar.setProgress(0);
            }
            if (currentTimeView != null) {
                String duration = String.format(Locale.UK, "%02d:%02d", 0, 0);
                if (!currentTimeView.getText().equals(duration)) {
                    currentTimeView.setText(duration);
                }
            }
        }
    }

    /**
     * Does nothing if the bar is already in the requested state. It slides the bar by its own
     * height over 150 ms, decelerating in and accelerating out.
     */
    private void togglePlayerBar(final boolean show) {
        if (showingPlayerBar != show) {
            Interpolator interpolator = show ? new DecelerateInterpolator() : new AccelerateInterpolator();

            ObjectAnimator animator = ObjectAnimator.ofFloat(playerBar, "translationY",
                    show ? 0 : playerBar.getHeight());
            animator.setDuration(150);
            animator.setInterpolator(interpolator);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The bar only becomes GONE after sliding out, and showingPlayerBar flips only
                    // here, at the end.
                    playerBar.setVisibility(show ? View.VISIBLE : View.GONE);
                    showingPlayerBar = show;
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at the start so the slide-in can be seen, and the TTS button's
                    // selected state follows the target at once.
                    playerBar.setVisibility(View.VISIBLE);
                    ttsButton.setSelected(show);
                }
            });
            animator.start();
        }
    }

    /**
     * Sets the seek bar maximum in seconds from a millisecond duration, e.g. 185000 ms gives a max
     * of 185 and the label "03:05".
     */
    private void updateDuration(long duration) {
        if (duration > 0) {
            duration = duration / 1000;
            if (this.seekBar != null && this.seekBar.getMax() != duration) {
                this.seekBar.setMax((int) duration);
            }

            if (maxTimeView != null) {
                int hours = (int) (duration / 3600);
                int minutes = (int) (duration % 3600 / 60);
                int seconds = (int) (duration % 60);
                if (hours != 0) {
                    String formatDuration = String.format(Locale.UK, "%02d:%02d:%02d", hours, minutes, seconds);
                    if (!maxTimeView.getText().equals(formatDuration)) {
                        maxTimeView.setText(formatDuration);
                    }
                } else {
                    String formatDuration = String.format(Locale.UK, "%02d:%02d", minutes, seconds);
                    if (!maxTimeView.getText().equals(formatDuration)) {
                        maxTimeView.setText(formatDuration);
                    }
                }
            }
        } else {
            // A zero or negative duration shows "00:00" but leaves the seek bar maximum as it was.
            if (maxTimeView != null) {
                String formatDuration = String.format(Locale.UK, "%02d:%02d", 0, 0);
                if (!maxTimeView.getText().equals(formatDuration)) {
                    maxTimeView.setText(formatDuration);
                }
            }
        }
    }

    /**
     * Shows play while not playing and pause while playing; a null state changes nothing.
     */
    private void updatePlaybackState(PlaybackStateCompat state) {
        if (state != null) {
            if (this.playButton != null) {
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            }
            // Uses the state's reported position, with no correction for time elapsed since the
            // state was made.
            updateProgress(state.getPosition());
        }
    }

    /**
     * Moves playback by a signed millisecond offset (the back and skip buttons use minus and plus
     * 5000) and then re-reads the position.
     */
    private void seekPlayerBy(final int millis) {
        PlaybackManager.getInstance().relativeSeek(currentActivity(), millis, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                syncPosition();
            }
        });
    }

    /**
     * Starts the current article's MP3 in the PlaybackManager and, after 300 ms, refreshes the
     * play/pause buttons and position from the controller's state.
     */
    private void loadPlaybackArticle() {
        // load media
        if (!TextUtils.isEmpty(currentArticle.getMp3Url())) {
            PlaybackManager.getInstance().playUri(currentActivity(),
                    currentArticle.getMp3Url(), issue, currentArticle == null ? null : currentArticle.getTitle());

            progressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshPlaybackState();
                }
            }, 300);
        }
    }

    private void playPlayback() {
        PlaybackManager.getInstance().play(currentActivity());
    }

    private void pausePlayback() {
        PlaybackManager.getInstance().pause(currentActivity());
    }

    private void stopPlayback() {
        PlaybackManager.getInstance().stop(currentActivity());
    }

    /**
     * Reads the state from the activity's media controller; with no activity or controller,
     * updatePlaybackState gets null and leaves the UI as it is.
     */
    private void refreshPlaybackState() {
        Activity activity = currentActivity();
        MediaControllerCompat mediaController = activity == null ? null : MediaControllerCompat.getMediaController(activity);
        updatePlaybackState(mediaController == null ? null : mediaController.getPlaybackState());
    }

    /**
     * Unlike refreshPlaybackState this touches only the position, not the play/pause buttons.
     */
    private void syncPosition() {
        Activity activity = currentActivity();
        MediaControllerCompat mediaController = activity == null ? null : MediaControllerCompat.getMediaController(activity);
        if (mediaController != null && mediaController.getPlaybackState() != null) {
            updateProgress(mediaController.getPlaybackState().getPosition());
        }
    }

    /**
     * Falls back to MainApplication's current activity when this fragment is detached, so playback
     * calls made from async callbacks still get an activity.
     */
    private Activity currentActivity() {
        Activity activity = getActivity();
        return activity == null ? MainApplication.getCurrentActivity() : activity;
    }

    /**
     * Called once the media connection is up: loads the current article's audio, then syncs
     * buttons and position.
     */
    @Override
    public void onConnected() {
        loadPlaybackArticle();
        refreshPlaybackState();
        syncPosition();
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
        if (metadata != null) {
            long millis = metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
            updateDuration(millis);
            // The player controls stay disabled until a positive duration arrives, so the seek bar
            // can't be used before a length is known.
            if (millis > 0 && playerBar != null) {
                AppUtils.setEnabledRecursive(playerBar, true);
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
        updatePlaybackState(state);
        // A stopped or missing state resets the position to 0, whatever position it reports.
        updateProgress(state == null || state.getState() == PlaybackStateCompat.STATE_STOPPED ? 0 : state.getPosition());
    }

    /**
     * Keeps the buttons in step and clears the progress shown while the connection is down.
     */
    @Override
    public void onConnectionSuspended() {
        refreshPlaybackState();
        updateProgress(0);
    }

    public void setArticleFontSize(XFormArticle article, float size) {
        articleAdapter.setFontSize(article.getId(), size);
    }

    protected void setIds(String issueId, String articleId) {
        this.issueId = issueId;
        this.currentArticleId = articleId;
    }

    /**
     * Positive amounts add to the offset. At 200 or more the toolbar hides; below 0 the offset
     * clamps to 0 and it shows. Example: 150 + 60 = 210 hides it, then 210 - 300 = -90 clamps to 0
     * and shows it. The cap of 400 bounds how far back a user must scroll to bring it back.
     */
    public void scrollToolbar(int amount) {
        // Scroll input is dropped while a toolbar animation runs.
        if (!this.toolbarAnimating) {
            this.scrollOffset = (this.scrollOffset + amount);
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
                this.showToolbar();
            } else if (this.scrollOffset >= 200) {
                this.hideToolbar();
            }
            if (this.scrollOffset >= 400) {
                this.scrollOffset = 400;
            }
        }
    }

    protected void setupViews() {
        // set up playback buttons
        AppUtils.setEnabledRecursive(playerBar, false);
        // Controls start disabled and are enabled by onMetadataChanged once the audio reports a
        // duration.
        refreshPlaybackState();

        // Runs the page selection logic for the opening article at once, before the pager has an
        // adapter, so title, share and TTS state are set.
        onPageSelected(startPosition);

        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // Restores the bar state from showingPlayerBar, which may come from saved state.
        if (showingPlayerBar) {
            ttsButton.setSelected(true);
            playerBar.setVisibility(View.VISIBLE);
            AppUtils.setEnabledRecursive(playerBar, true);
        } else {
            ttsButton.setSelected(false);
            playerBar.setVisibility(View.GONE);
            AppUtils.setEnabledRecursive(playerBar, false);
        }

        // Before layout the bar's height is 0. So once laid out, a hidden bar still at translation
        // 0 is moved down by its height at once, where togglePlayerBar will slide it up from.
        playerBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!ttsButton.isSelected() && (int) playerBar.getTranslationY() == 0) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(playerBar, "translationY", playerBar.getHeight());
                    animator.setDuration(0);
                    animator.start();
                }

                // The listener removes itself so it runs only for the first layout; the older
                // removal call is needed below API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    playerBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    playerBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                refreshPlaybackState();
            }
        });

        ttsButton.setOnClickListener(this);
        // Keeps one page on each side alive.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(this);
        // Whether users can swipe between articles comes from the stored settings.
        pager.setPagingEnabled(SettingsManager.getInstance().getSettings(true).getSwipeBetweenTextmodeArticles());

        // attach the adapter after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Adapter and starting page are set 350 ms after setup rather than at once.
                pager.setAdapter(articleAdapter);
                pager.setCurrentItem(startPosition);
            }
        }, 350);

        // After the first layout the pager is pushed down by the toolbar's height so the visible
        // toolbar does not cover it.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pager.setTranslationY(toolbar.getHeight());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Only acts when hidden. The toolbar slides back to 0 and the pager down by the toolbar
     * height, both over 150 ms, and toolbarAnimating blocks scrollToolbar meanwhile.
     */
    public void showToolbar() {
        if (!this.toolbarVisible) {
            this.toolbar.animate()
                    .translationY(0)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolbarAnimating = false;
                            toolbarVisible = true;
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            toolbarAnimating = true;
                        }
                    })
                    .start();

            this.pager.animate()
                    .translationY(toolbar.getHeight())
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(150)
                    .start();
        }
    }

    /**
     * Only acts when visible. The toolbar slides up by its own height while the pager moves to 0
     * to take its space.
     */
    public void hideToolbar() {
        if (this.toolbarVisible) {
            this.toolbar.animate()
                    .translationY(-toolbar.getHeight())
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(150)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toolbarAnimating = false;
                            toolbarVisible = false;
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            toolbarAnimating = true;
                        }
                    })
                    .start();

            pager.animate()
                    .translationY(0)
                    .setInterpolator(new DecelerateInterpolator())
                    .setDuration(150)
                    .start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tts_button:
                togglePlayerBar(!this.showingPlayerBar);
                break;
            case R.id.player_back_button:
                // Back and skip jump by 5000 ms (5 s) relative to the current position.
                this.seekPlayerBy(-5000);
                break;
            case R.id.player_play_button:
                this.playPlayback();
                break;
            case R.id.player_pause_button:
                this.pausePlayback();
                break;
            case R.id.player_stop_button:
                this.stopPlayback();
                break;
            case R.id.player_skip_button:
                this.seekPlayerBy(5000);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the subclass has set issueId and currentArticleId from the arguments. If the
        // issue is missing, has no articles or hotspots, or no article id was given, articles and
        // articleAdapter stay null.
        this.issue = StorageManager.getInstance().getIssue(this.issueId);
        if (this.issue != null) {
            List<XFormArticle> issueArticles = this.issue.getXFormArticles();
            if (issueArticles != null && !issueArticles.isEmpty()) {
                if (this.issue.getXFormHotspots() != null && currentArticleId != null) {
                    this.articles = new ArrayList<>(this.issue.getXFormArticles().size());
                    for (int i = 0; i < issueArticles.size(); i++) {
                        XFormArticle article = issueArticles.get(i);
                        // An article is kept only if some hotspot's text-mode article id matches
                        // it. The break adds it once even when several hotspots match, and the
                        // issue's order is kept.
                        for (HotItem spot : this.issue.getXFormHotspots()) {
                            if (article.getId().equals(spot.getTextModeArticleId())) {
                                this.articles.add(article);

                                if (article.getId().equals(currentArticleId)) {
                                    // startPosition is the index in the filtered list, e.g. the
                                    // third kept article gives 2.
                                    this.startPosition = this.articles.size() - 1;
                                    this.currentArticle = article;
                                }
                                break;
                            }
                        }
                    }
                    this.articleAdapter = new ArticleTextPagerAdapter(getContext(), this, getChildFragmentManager(),
                            this.articles);
                }
            }
        }

        // Records the article id in Crashlytics so crash reports show which article was open.
        Crashlytics.setString("CurrentArticleId", currentArticleId);

        PlaybackManager.getInstance().addListener(this);

        // Starts the position poll, which runs until onDestroy.
        progressHandler.postDelayed(pollPositionTask, 500);
    }

    @Override
    public void onDestroy() {
        Crashlytics.setString("CurrentArticleId", null);
        // Leaving the fragment stops audio, detaches the listener and cancels the poll, so no
        // callbacks touch this instance afterwards.
        PlaybackManager.getInstance().stop(currentActivity());
        PlaybackManager.getInstance().removeListener(this);

        progressHandler.removeCallbacks(pollPositionTask);

        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // disconnect from existing content
        PlaybackManager.getInstance().disconnect(currentActivity());

        // position indexes the filtered articles list, the same list the adapter pages through.
        XFormArticle article = articles.get(position);

        titleView.setText(article.getTitle());

        // if this is a different article..
        if (!article.getId().equals(currentArticleId)) {
            // disable audio seekbar until the new audio reports a duration
            AppUtils.setEnabledRecursive(playerBar, false);
            // Clears progress so the new article doesn't show the old one's position.
            updateProgress(0);
        }

        // currentArticle must be updated before connect, because onConnected loads audio from it.
        currentArticleId = article.getId();
        currentArticle = article;

        Crashlytics.setString("CurrentArticleId", currentArticleId);

        // Sharing is offered only when the issue has a share URL; the tags let the share button's
        // handler know what to share.
        if (issue != null && !TextUtils.isEmpty(issue.getShareUrl())) {
            shareButton.setVisibility(View.VISIBLE);
            // The share button carries the share URL, the article id and page as tags.
            shareButton.setTag(R.id.share_article_id, article.getId());
            shareButton.setTag(R.id.share_page, Integer.valueOf(article.getPage()));
            shareButton.setTag(R.id.share_url, issue.getShareUrl());
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // Articles without audio hide the TTS button and close an open player bar.
        if (TextUtils.isEmpty(article.getMp3Url())) {
            ttsButton.setVisibility(View.GONE);
            if (showingPlayerBar) {
                togglePlayerBar(false);
            }
        } else {
            ttsButton.setVisibility(View.VISIBLE);
        }

        // Reconnects after the disconnect at the top so the session is rebuilt for the newly
        // selected article.
        PlaybackManager.getInstance().connect();

        // The fragment may not exist yet (null) and is skipped then. A page already scrolled to
        // the top brings the toolbar back.
        BaseArticleFragment fragment = articleAdapter.getFragment(position);
        if (fragment != null && fragment.getScrollPosition() == 0) {
            showToolbar();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags update the time label live; the seek bar's seconds are turned back into
        // milliseconds for updateProgress.
        if (fromUser) {
            updateProgress(progress * 1000);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses polled position updates while dragging.
        this.seekTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.seekTracking = false;
        // Seeks to the dropped position, seconds times 1000 as milliseconds, e.g. progress 42
        // seeks to 42000 ms.
        seekPlayerTo(seekBar.getProgress() * 1000);
    }
}
