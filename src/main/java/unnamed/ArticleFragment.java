/*
 * Hosts one article fragment and binds its views. newBuilder stores the article JSON and the
 * template HTML as arguments. onCreate makes this fragment's own notifier current while initialize
 * registers the listener and passes the arguments to loadArticle, then restores the previous
 * notifier. onCreateView keeps the root view, and onViewCreated fires the notifier, so
 * onViewChanged looks up the web view and gallery views and then calls setup. By then the article
 * and template already exist. onDestroyView drops every view reference.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.bmwmotorrad.R;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ArticleFragment extends BaseArticleFragment implements HasViews, OnViewChangedListener {
    /**
     * Owned by this fragment. The static registration in initialize attaches to whichever notifier
     * is current, which is why onCreate swaps this one in around initialize.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    private View rootView;

    private void initialize(Bundle savedInstanceState) {
        // Arguments are read here, in onCreate, so the article and template exist before onViewChanged
        // calls setup.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    public static ArticleFragmentBuilder newBuilder() {
        return new ArticleFragmentBuilder();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            String articleJSON = null;
            if (args.containsKey("articleJSON")) {
                articleJSON = args.getString("articleJSON");
            }

            String templateHTML = null;
            if (args.containsKey("templateHTML")) {
                templateHTML = args.getString("templateHTML");
            }

            loadArticle(articleJSON, templateHTML);
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Yields null before onCreateView and after onDestroyView, because rootView is null at
        // those times.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        webView = finder.internalFindViewById(R.id.webView);
        galleryHolder = finder.internalFindViewById(R.id.gallery_holder);
        galleryPager = finder.internalFindViewById(R.id.gallery_pager);
        galleryIndicator = finder.internalFindViewById(R.id.gallery_indicator);

        // setup reads the article and template loaded in onCreate as well as the views assigned
        // just above, so it must come last.
        setup();
    }

    @Override
    public void updateZoom(final Float scale) {
        // On the main thread the zoom is applied directly; from any other thread it is posted
        // through UiThreadExecutor with no delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.updateZoom(scale);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    ArticleFragment.super.updateZoom(scale);
                }
            }, 0L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null here unless a subclass supplies a view, so
        // fragment_article is normally the layout that gets inflated.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_article, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With these fields cleared, updateZoom's null check on webView skips work for a destroyed
        // view, and no view outlives the fragment's view.
        rootView = null;
        webView = null;
        galleryHolder = null;
        galleryPager = null;
        galleryIndicator = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so the lookups in onViewChanged find their views in
        // rootView.
        injector.notifyViewChanged(this);
    }

    public static class ArticleFragmentBuilder extends FragmentBuilder<ArticleFragmentBuilder, BaseArticleFragment> {

        /**
         * The keys must match the ones readArguments looks for. Otherwise loadArticle receives
         * null for the missing value.
         */
        public ArticleFragmentBuilder withArticle(String articleJSON, String templateHTML) {
            this.args.putString("articleJSON", articleJSON);
            this.args.putString("templateHTML", templateHTML);

            return this;
        }

        /**
         * Returns the concrete ArticleFragment typed as its base class, carrying the builder's
         * argument bundle.
         */
        public BaseArticleFragment build() {
            BaseArticleFragment fragment = new ArticleFragment();
            fragment.setArguments(this.args);
            return fragment;
        }
    }
}
