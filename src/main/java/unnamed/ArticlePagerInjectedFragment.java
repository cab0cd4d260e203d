package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.bmwmotorrad.R;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Concrete ArticlePagerFragment that reads arguments, restores saved state and binds views through
 * OnViewChangedNotifier.
 */
@SuppressWarnings("unused")
public final class ArticlePagerInjectedFragment
    extends ArticlePagerFragment
    implements HasViews, OnViewChangedListener
{

    /** The view which is the root of all found views */
    private View rootView;

    /** The fragment injector which will inject any members marked for injection */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    /**
     * Builds an instance of ArticlePagerFragment with arguments
     * @return The builder which will construct and args of the fragment
     */
    public static ArticlePagerFragmentBuilder builder() {
        return new ArticlePagerFragmentBuilder();
    }

    /**
     * Sets up the injector to perform injection and any initial benign tasks
     * @param savedInstanceState The bundle from which to restore any data
     */
    private void setupInjection(
        final Bundle savedInstanceState
    ) {
        // Setup any handles to fields marked for injection
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // Get the arguments
        readArguments();

        // Restore any state
        restoreState(savedInstanceState);

    }

    /**
     * Restores any saved state
     * @param savedInstanceState Any state with which to restore
     */
    private void restoreState(
        final Bundle savedInstanceState
    ) {
        // Runs after readArguments, so a saved article id replaces the one from the arguments.
        // super.onCreate then recomputes startPosition and currentArticle when that id is found in
        // the filtered list.
        if (savedInstanceState != null) {
            this.startPosition = savedInstanceState.getInt("mStartPosition");
            this.currentArticleId = savedInstanceState.getString("mCurrentArticleId");
            this.showingPlayerBar = savedInstanceState.getBoolean("mShowingPlayerBar");
            this.currentArticle = savedInstanceState.getParcelable("mCurrentArticle");
        }
    }

    /**
     * Reads any arguments passed in via bundle
     */
    private void readArguments() {
        Bundle extras = this.getArguments();
        if (extras != null) {
            // A missing key still calls setIds, with null for that id.
            setIds(
                (extras.containsKey("issueId") ? extras.getString("issueId") : null),
                (extras.containsKey("articleId") ? extras.getString("articleId") : null)
            );
        }
    }

    @Override
    @Nullable
    public <T extends View> T internalFindViewById(
        final int id
    ) {
        // Returns null before onCreateView and after onDestroyView.
        return (this.rootView == null) ? null : this.rootView.<T>findViewById(id);
    }

    @Override
    public void onViewChanged(
        final HasViews viewFinder
    ) {
        // Every field must be assigned before setupViews, which uses them all without null checks.
        this.pager = viewFinder.internalFindViewById(R.id.article_pages);
        this.toolbar = viewFinder.internalFindViewById(R.id.toolbar);
        this.titleView = viewFinder.internalFindViewById(android.support.design.R.id.title);
        this.shareButton = viewFinder.internalFindViewById(R.id.share_button);
        this.ttsButton = viewFinder.internalFindViewById(R.id.tts_button);
        this.backButton = viewFinder.internalFindViewById(R.id.player_back_button);
        this.playButton = viewFinder.internalFindViewById(R.id.player_play_button);
        this.pauseButton = viewFinder.internalFindViewById(R.id.player_pause_button);
        this.stopButton = viewFinder.internalFindViewById(R.id.player_stop_button);
        this.skipButton = viewFinder.internalFindViewById(R.id.player_skip_button);
        this.playerBar = viewFinder.internalFindViewById(R.id.player_bar);
        this.seekBar = viewFinder.internalFindViewById(R.id.seekbar);
        this.currentTimeView = viewFinder.internalFindViewById(R.id.textview_current_time);
        this.maxTimeView = viewFinder.internalFindViewById(R.id.textview_max_time);

        // Do any setup on the views
        setupViews();

    }

    @Override
    public void onCreate(
        final Bundle savedInstanceState
    ) {
        // This fragment's injector is installed only for the duration of creation, and the
        // previous one is put back afterwards. Arguments are read before super.onCreate because it
        // loads the issue from issueId.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        setupInjection(savedInstanceState);

        // Call the super create
        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Nullable
    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState
    ) {
        // Inflates the fragment's own layout only when the superclass supplies no view.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_article_pager, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped with the view. Code that runs later without a view, such as
        // the progress updates, checks seekBar and the time views for null.
        this.rootView = null;
        this.pager = null;
        this.toolbar = null;
        this.titleView = null;
        this.shareButton = null;
        this.ttsButton = null;
        this.backButton = null;
        this.playButton = null;
        this.pauseButton = null;
        this.stopButton = null;
        this.skipButton = null;
        this.playerBar = null;
        this.seekBar = null;
        this.currentTimeView = null;
        this.maxTimeView = null;
    }

    @Override
    public void onSaveInstanceState(
        final Bundle outState
    ) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in restoreState.
        outState.putInt("mStartPosition", this.startPosition);
        outState.putString("mCurrentArticleId", this.currentArticleId);
        outState.putBoolean("mShowingPlayerBar", this.showingPlayerBar);
        outState.putParcelable("mCurrentArticle", this.currentArticle);
    }

    @Override
    public void onViewCreated(
        final View view,
        final Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);

        // Let the injector bind the views
        injector.notifyViewChanged(this);
    }

    /**
     * A builder class for building arguments into an ArticlePagerFragment
     */
    public static class ArticlePagerFragmentBuilder extends FragmentBuilder<ArticlePagerFragmentBuilder, ArticlePagerFragment> {

        /**
         * Builds the fragment with the provided arguments
         * @return The fragment with all the data set up
         */
        @Override
        public ArticlePagerFragment build() {
            // Returns the injecting subclass, so arguments, state and views get wired.
            ArticlePagerFragment fragment = new ArticlePagerInjectedFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Passes the following arguments to the fragment:
         * @param issueId The ID of the issue to show
         * @param articleId The ID of the article to show
         * @return This builder
         */
        public ArticlePagerFragmentBuilder withIds(String issueId, String articleId) {
            // These keys must match those read in readArguments.
            args.putString("issueId", issueId);
            args.putString("articleId", articleId);
            return this;
        }
    }
}
