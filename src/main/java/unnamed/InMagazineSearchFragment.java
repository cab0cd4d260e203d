package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.wl.bmwmotorrad.R;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Concrete SearchResultsFragment that reads the search model and issue id from arguments and binds
 * its views through OnViewChangedNotifier.
 */
@SuppressWarnings("unused")
public final class InMagazineSearchFragment
    extends SearchResultsFragment
    implements HasViews, OnViewChangedListener
{

    /** The view which is the root of all found views */
    private View rootView;

    /** The fragment injector which will inject any members marked for injection */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    /**
     * Builds an instance of InMagazineSearchFragment with arguments
     * @return The builder which will construct and args of the fragment
     */
    public static InMagazineSearchFragmentBuilder builder() {
        return new InMagazineSearchFragmentBuilder();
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

    }

    /**
     * Reads any arguments passed in via bundle
     */
    private void readArguments() {
        Bundle extras = this.getArguments();
        if (extras != null) {
            // A field is overwritten only when its key is present, so a missing key leaves the
            // previous value.
            if (extras.containsKey("mSearchData")) {
                this.searchModel = extras.getParcelable("mSearchData");
            }
            if (extras.containsKey("mIssueId")) {
                this.issueId = extras.getString("mIssueId");
            }
        }
    }

    @Override
    @Nullable
    public <T extends View> T internalFindViewById(
        final int id
    ) {
        return (this.rootView == null) ? null : this.rootView.<T>findViewById(id);
    }

    @Override
    public void onViewChanged(
        final HasViews viewFinder
    ) {
        // recycler_view must be in the layout, because loadResults uses resultsView without a null
        // check. close_area is optional.
        this.resultsView = viewFinder.internalFindViewById(R.id.recycler_view);

        // Register the listener for click of CloseArea to close the fragment
        View closeArea = viewFinder.internalFindViewById(R.id.close_area);
        if (closeArea != null) {
            closeArea.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    InMagazineSearchFragment.this.dismiss();
                }
            });
        }

        // Load any initial issue contents
        loadResults();

    }

    @Override
    protected void showIssue(Issue contents) {
        // showIssue touches views, so it runs directly only on the main thread. Other threads hand
        // it to UiThreadExecutor with no delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showIssue(contents);
        } else {
            // The anonymous Runnable needs a final copy of the parameter.
            final Issue original = contents;
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    // Calls the superclass version directly so the thread check in this override
                    // is not repeated.
                    InMagazineSearchFragment.super.showIssue(original);
                }
            }, 0L);
        }
    }

    @Override
    public void onCreate(
        final Bundle savedInstanceState
    ) {
        // This fragment's injector is installed only while arguments are read and the superclass
        // is created, then the previous one is restored.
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
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            // Inflates the fragment's own layout only when the superclass supplies no view.
            this.rootView = inflater.inflate(R.layout.fragment_in_magazine_search, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        // Dropped with the view; showIssue attaches the adapter only while resultsView is
        // non-null.
        this.resultsView = null;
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
     * A builder class for building arguments into an InMagazineSearchFragment
     */
    public static class InMagazineSearchFragmentBuilder extends FragmentBuilder<InMagazineSearchFragmentBuilder, SearchResultsFragment> {

        /**
         * Builds the fragment with the provided arguments
         * @return The fragment with all the data set up
         */
        @Override
        public SearchResultsFragment build() {
            // Returns the injecting subclass, so the arguments are read in onCreate.
            InMagazineSearchFragment fragment = new InMagazineSearchFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Passes the following arguments to the fragment:
         * @param searchData The search data used for the search results
         * @return This builder
         */
        public InMagazineSearchFragmentBuilder withModel(SearchInMagazineModel searchData) {
            // The keys "mSearchData" and "mIssueId" must match those read in readArguments.
            args.putParcelable("mSearchData", searchData);
            return this;
        }

        /**
         * Passes the following arguments to the fragment:
         * @param issueId The ID of the issue to show
         * @return This builder
         */
        public InMagazineSearchFragmentBuilder withIssueId(String issueId) {
            args.putString("mIssueId", issueId);
            return this;
        }
    }
}
