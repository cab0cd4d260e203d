/*
 * Adds argument reading, view binding and thread handling to ReaderFragment through its lifecycle
 * overrides. onCreate reads the arguments and calls loadIssue before super.onCreate, while this
 * object's own notifier is installed. onCreateView keeps a view the superclass supplies, or else
 * inflates fragment_reader. onViewCreated then fires the notifier, which calls onViewChanged to
 * look up the views, wire the two buttons and run setupViews. onDestroyView clears every view
 * field. update moves observer calls onto the main thread and drops them once the view is gone.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.valnomex.wl.bmwmotorrad.R;

import java.util.Observable;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated form of ReaderFragment: reads the issue id and the 0-based start page from the
 * arguments, loads the issue before the views exist, inflates fragment_reader, binds its views and
 * then sets them up.
 */
public final class ReaderFragment_ extends ReaderFragment implements HasViews, OnViewChangedListener
{

    /**
     * Same keys that ReaderFragmentBuilder writes. Change both sides together.
     */
    public static final String ISSUE_ID_ARG = "issueId";
    public static final String INITIAL_PAGE_ARG = "initialPage";

    private View rootView;
    /**
     * Collects the listeners registered while onCreate runs. notifyViewChanged in onViewCreated
     * calls them, so this fragment's onViewChanged runs at that point.
     */
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    /**
     * A missing bundle or a missing key leaves the field at its current value. The int page
     * therefore stays at its default unless it was set.
     */
    private void readArguments()
    {
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            if (arguments.containsKey(ISSUE_ID_ARG))
                issueId = arguments.getString(ISSUE_ID_ARG);
            if (arguments.containsKey(INITIAL_PAGE_ARG))
                initialPage = arguments.getInt(INITIAL_PAGE_ARG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier makes injector the current notifier, so the registration below lands in
        // this fragment's notifier. The previous notifier is put back at the end so that later
        // registrations are not caught here.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
        // Runs after readArguments so that issueId and initialPage are already set, and before the
        // superclass's onCreate.
        loadIssue();
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates only when the superclass returns no view. rootView must be set before
        // onViewCreated, because the view lookups search it.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_reader, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Must come after super.onViewCreated. It fills the view fields and, through
        // onViewChanged, calls setupViews.
        injector.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing these references stops update and later lookups from touching views of a
        // destroyed layout.
        rootView = null;
        viewPager = null;
        closeButton = null;
        topBar = null;
        bottomSearchBar = null;
        bottomBar = null;
        seekBar = null;
        progressBar = null;
        dynamicContentStub = null;
        hotspotButtonStub = null;
        shareButtonStub = null;
        toggleButtonStub = null;
        verticalPreviewStub = null;
        horizontalPreviewStub = null;
        searchEditText = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id)
    {
        // Returns null before onCreateView and after onDestroyView, so each lookup in
        // onViewChanged may yield null.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder)
    {
        // Each cast throws ClassCastException if the layout gives that id to a different view
        // type.
        viewPager = (ViewPager) finder.internalFindViewById(R.id.reader_view_pager);
        closeButton = (ImageButton) finder.internalFindViewById(R.id.reader_close_button);
        topBar = (RelativeLayout) finder.internalFindViewById(R.id.reader_top_bar);
        bottomSearchBar = (LinearLayout) finder.internalFindViewById(R.id.reader_bottom_search_bar);
        bottomBar = (LinearLayout) finder.internalFindViewById(R.id.reader_bottom_bar);
        seekBar = (SeekBar) finder.internalFindViewById(R.id.reader_seek_bar);
        progressBar = (ProgressBar) finder.internalFindViewById(R.id.reader_progress_bar);
        dynamicContentStub = (ViewStub) finder.internalFindViewById(R.id.reader_dynamic_content_stub);
        hotspotButtonStub = (ViewStub) finder.internalFindViewById(R.id.reader_hotspot_button_stub);
        shareButtonStub = (ViewStub) finder.internalFindViewById(R.id.reader_share_button_stub);
        toggleButtonStub = (ViewStub) finder.internalFindViewById(R.id.reader_toggle_button_stub);
        verticalPreviewStub = (ViewStub) finder.internalFindViewById(R.id.reader_vertical_preview_stub);
        horizontalPreviewStub = (ViewStub) finder.internalFindViewById(R.id.reader_horizontal_preview_stub);
        searchEditText = (EditText) finder.internalFindViewById(R.id.reader_search_edit_text);

        // The click handlers are attached only to views the layout actually holds.
        if (closeButton != null)
        {
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ReaderFragment_.this.closeReader();
                }
            });
        }

        // The search button is looked up only to wire its click. It is not kept in a field.
        View searchButton = finder.internalFindViewById(R.id.reader_search_button);
        if (searchButton != null)
        {
            searchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ReaderFragment_.this.toggleSearch();
                }
            });
        }

        // Without an issue loadIssue has already closed the reader, and there is nothing to set up.
        if (pageIndex != null)
            setupViews();
    }

    /**
     * Downloads report from other threads; the views are only touched on the main thread.
     */
    @Override
    public void update(final Observable observable, final Object data)
    {
        // Compares the calling thread with the main looper's thread to decide whether the views
        // may be touched right away.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
        {
            // getView() is null once the view is destroyed, and the update is then dropped.
            if (getView() != null)
                super.update(observable, data);
        }
        else
        {
            // Posts to the main thread with no delay. The view check is repeated inside run
            // because the view can be destroyed before the task runs.
            UiThreadExecutor.runTask("", new Runnable()
            {
                @Override
                public void run()
                {
                    if (getView() != null)
                        ReaderFragment_.super.update(observable, data);
                }
            }, 0L);
        }
    }
}
