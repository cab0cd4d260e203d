/*
 * Drives a paged magazine reader: a ViewPager of issue pages with a top bar, a bottom seek bar, a
 * search bar that slides in, and optional buttons inflated from view stubs. loadIssue takes the
 * issue from StorageManager, registers as its observer and creates the PageIndex, and setupViews
 * needs both before it wires listeners, inflates stubs from AppSettings, indexes hotspot items by
 * page and calls setupPreview. setupPreview builds the ArticlePagerAdapter and preview overlay for
 * the current orientation. The shared PageIndex converts one page number to portrait or landscape
 * pager positions, so goToPage, the seek bar, the adapter's selection callback and orientation
 * changes all meet there. Observer updates swap in a newer issue, reindex hotspots or inflate the
 * dynamic-content view, and searches go to ServerApi, with their results opened in a fragment
 * stacked over the reader.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.whitelabel.reader.helpers.PageIndex;
import com.valnomex.wl.bmwmotorrad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

public class ReaderFragment extends Fragment implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        TextView.OnEditorActionListener,
        Observer
{

    /**
     * Whether the top and bottom bars are shown. setUiVisible writes it only after it has moved
     * the bars, and toggleUi and setupViews read it to choose the next state.
     */
    protected boolean isUiVisible = true;
    /**
     * Picks portrait or landscape pager positions, seek bar range and preview layout. setupViews
     * and onConfigurationChanged set it before they call setupPreview.
     */
    private boolean isPortrait;
    /**
     * The latest in-magazine search request. It is cancelled whenever a new search starts, the
     * search bar is toggled or the UI visibility changes, and the result callback checks it so
     * that a cancelled request opens nothing.
     */
    private Call searchCall;
    protected boolean isSearchOpen = false;
    /**
     * Set once the start-page fragment has been scheduled, so a later setupViews call on the same
     * fragment does not schedule it again.
     */
    protected boolean startPageShown = false;

    /**
     * First page given to the PageIndex when loadIssue creates one. It has no effect once an index
     * exists.
     */
    protected int initialPage;

    protected String issueId;

    protected ViewPager viewPager;

    protected ImageButton closeButton;

    protected RelativeLayout topBar;

    protected LinearLayout bottomSearchBar;

    protected LinearLayout bottomBar;

    protected SeekBar seekBar;

    protected ProgressBar progressBar;

    protected ViewStub dynamicContentStub;

    protected ViewStub hotspotButtonStub;

    protected ViewStub shareButtonStub;

    protected ViewStub toggleButtonStub;

    protected ViewStub verticalPreviewStub;

    protected ViewStub horizontalPreviewStub;

    protected EditText searchEditText;

    /**
     * Current page and its portrait and landscape pager positions. It outlives adapter rebuilds,
     * so the page survives an orientation change.
     */
    protected PageIndex pageIndex;

    /**
     * Hotspot items grouped by page number, each list sorted by HotItem.ZIndexComparator. It is
     * null until indexItems receives a non-empty list.
     */
    private SparseArray<List<HotItem>> itemsByPage;

    private Issue issue;

    private View dynamicContentView;
    private View hotspotButton;
    private View shareButton;
    private View toggleButton;
    private SimpleDraweeView previewImage;
    private TextView sliderText;
    private View sliderView;
    private SimpleDraweeView previewImageLeft;
    private SimpleDraweeView previewImageRight;
    /**
     * Adapter for the current orientation. setupPreview replaces it on every call, so other
     * methods must read it afresh and not keep a copy.
     */
    private ArticlePagerAdapter pageAdapter;


    /**
     * Loads the cached issue by issueId. When the cache has none, it logs the failure and backs
     * out of the reader, and the rest of the setup must not run. Otherwise the fragment observes
     * the issue until onDestroy. The PageIndex is created only on the first successful load, with
     * last index getEndPage() - 1 (19 for an end page of 20), and later loads keep the existing
     * page.
     */
    protected void loadIssue()
    {
        issue = StorageManager.getInstance().getIssue(issueId);

        if (issue == null)
        {
            Crashlytics.logException(new Exception("Showing ReaderFragment but failed to get cached issue"));
            closeReader();
        }
        else
        {
            this.issue.addObserver(this);

            if (pageIndex == null)
                pageIndex = new PageIndex(initialPage, issue.getEndPage() - 1);
        }
    }

    /**
     * Opens search results over the reader. A results fragment already present under the class tag
     * is reused with the new model, so repeated searches never stack a second copy. A new one
     * slides up from the bottom and goes on the back stack under the same tag, so Back closes it.
     */
    public void openSearchResults(SearchInMagazineModel model)
    {
        String TAG = SearchResultsFragment.class.getSimpleName();
        SearchResultsFragment fragment = (SearchResultsFragment) getFragmentManager().findFragmentByTag(TAG);

        if (fragment == null)
        {
            fragment = InMagazineSearchFragment.builder()
                    .withIssueId(issueId)
                    .withModel(model)
                    .build();

            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_bottom, 0, 0, R.anim.exit_to_bottom)
                    .add(R.id.root_container, fragment, TAG)
                    .addToBackStack(TAG)
                    .commit();
        }
        else
        {
            fragment.setSearch(issueId, model);
        }
    }

    /**
     * Moves the pager to the matching item's page before asking ReaderActivity to show the article
     * in text mode, so the reader underneath is already on the right page. Any hosting activity
     * other than ReaderActivity fails at the cast.
     */
    public void jumpToItem(String articleId)
    {
        // The first item whose text-mode article id matches wins, searched in ascending page order. Nothing
        // happens when no item matches or none has been indexed.
        for (int i = 0; itemsByPage != null && i < itemsByPage.size(); i++)
        {
            List<HotItem> items = itemsByPage.valueAt(i);

            for (HotItem item : items)
            {
                if (item.getTextModeArticleId().equals(articleId))
                {
                    goToPage(item.getPage());
                    ((ReaderActivity) getActivity()).openArticleTextMode(item, articleId);
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds the page map only from a non-empty list, and a null or empty list keeps the
     * previous map. Each call replaces the whole map, so items missing from the new list
     * disappear.
     */
    protected void indexItems(List<HotItem> hotItemList)
    {
        if (hotItemList != null && !hotItemList.isEmpty())
        {
            itemsByPage = new SparseArray<>();

            for (HotItem item : hotItemList)
            {
                // Groups by page. For example, items on pages 3, 5 and 3 give two keys, 3 with two
                // items and 5 with one.
                List<HotItem> hotItems = itemsByPage.get(item.getPage());

                if (hotItems == null)
                    hotItems = new ArrayList<>();

                hotItems.add(item);

                itemsByPage.put(item.getPage(), hotItems);
            }

            // SparseArray keeps its keys in ascending order, so pages are sorted and refreshed
            // from the lowest up.
            for (int i = 0; i < itemsByPage.size(); i++)
            {
                int pageNumber = itemsByPage.keyAt(i);
                List<HotItem> pageItems = itemsByPage.get(pageNumber);

                if (pageItems != null)
                    Collections.sort(pageItems, new HotItem.ZIndexComparator());


                // With no PageIndex yet, page 1 counts as focused, so only pages 1 and 2 (and a
                // page 0 key, if present) are refreshed.
                int focusedPage = pageIndex == null ? 1 : pageIndex.getPage();
                // The adapter turns the page into its position. Only the focused page and its two
                // neighbours get their pins again, for example pages 4, 5 and 6 (positions 3, 4 and 5) when
                // page 5 has focus.
                if (pageAdapter != null &&
                        (pageNumber == focusedPage ||
                        pageNumber == focusedPage - 1 ||
                        pageNumber == focusedPage + 1))
                    pageAdapter.refreshPins(pageNumber);
            }
        }
    }

    /**
     * Shows or hides both bars and rotates the toggle button, either at once or with 250 ms
     * animations. Bars are disabled while hidden so that controls moved off screen cannot take
     * touches.
     */
    protected void setUiVisible(boolean visible, final boolean animate)
    {
        // Cancel any pending search queries
        if (searchCall != null && !searchCall.isCanceled())
            searchCall.cancel();

        // Hiding while the search bar is open first closes search and calls this method again from
        // its end callback. That second call sees isSearchOpen as false and hides the bars, and it
        // also sets isUiVisible. Without animation the callback runs at once, inside
        // setSearchOpen.
        if (!visible)
        {
            hidePreview();

            if (isSearchOpen)
            {
                setSearchOpen(false, animate, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setUiVisible(false, animate);
                    }
                });

                return;
            }
        }
        else if (isSearchOpen)
        {
            setSearchOpen(true, animate, null);
        }

        // The immediate path sets the view properties directly. Rotation 180 means hidden. The top
        // bar moves up and the bottom bar moves down by their own heights, e.g. -120 and 144 px
        // for bars 120 and 144 px tall.
        if (!animate)
        {
            if (toggleButton != null)
            {
                toggleButton.setPivotX(toggleButton.getWidth() / 2);
                toggleButton.setPivotY(toggleButton.getHeight() / 2);
                toggleButton.setRotation(visible ? 0f : 180f);
            }

            if (topBar != null)
            {
                int margin = -topBar.getHeight();
                topBar.setTranslationY(visible ? 0 : margin);
                AppUtils.setEnabledRecursive(topBar, visible);
            }

            if (bottomBar != null)
            {
                float translation = bottomBar.getHeight();
                bottomBar.setTranslationY(visible ? 0f : translation);
                AppUtils.setEnabledRecursive(bottomBar, visible);
            }
        }
        else
        {
            // Showing accelerates and hiding decelerates, and the toggle icon turns from 180 to 0
            // degrees on show and back on hide.
            Interpolator interpolator;
            float startAngle;
            float endAngle;

            if (visible)
            {
                interpolator = new AccelerateInterpolator();
                startAngle = 180f;
                endAngle = 0f;
            }
            else
            {
                interpolator = new DecelerateInterpolator();
                startAngle = 0f;
                endAngle = 180f;
            }

            if (toggleButton != null)
            {
                // The toggle is disabled until its rotation ends, so repeated taps cannot start
                // overlapping rotations.
                toggleButton.setEnabled(false);

                final RotateAnimation animation = new RotateAnimation(startAngle, endAngle,
                        toggleButton.getWidth() / 2, toggleButton.getHeight() / 2);

                animation.setDuration(250);
                // fillAfter keeps each animated view drawn at its end angle or offset after the
                // animation finishes.
                animation.setFillAfter(true);
                animation.setInterpolator(interpolator);
                animation.setAnimationListener(new AnimationListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        toggleButton.setEnabled(true);
                    }
                });

                toggleButton.startAnimation(animation);
            }

            if (topBar != null)
            {
                final TranslateAnimation animation = new TranslateAnimation(0, 0,
                        visible ? -topBar.getHeight() : 0,
                        visible ? 0 : -topBar.getHeight());

                animation.setDuration(250);
                animation.setFillAfter(true);
                animation.setInterpolator(interpolator);
                // Enabled state changes when the slide starts, so a hiding bar stops taking
                // touches at once and a showing bar accepts them straight away.
                animation.setAnimationListener(new AnimationListenerAdapter()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        AppUtils.setEnabledRecursive(topBar, visible);
                    }
                });

                topBar.startAnimation(animation);
            }

            if (bottomBar != null)
            {
                final TranslateAnimation animation = new TranslateAnimation(0, 0,
                        visible ? bottomBar.getHeight() : 0,
                        visible ? 0 : bottomBar.getHeight());

                animation.setDuration(250);
                animation.setFillAfter(true);
                animation.setInterpolator(interpolator);
                animation.setAnimationListener(new AnimationListenerAdapter()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        AppUtils.setEnabledRecursive(bottomBar, visible);
                    }
                });

                bottomBar.startAnimation(animation);
            }
        }

        isUiVisible = visible;
    }

    /**
     * Slides the bottom search bar down under the top bar to open it, or back to zero to close it.
     * It needs topBar to exist. Text is cleared on every call, so a reopened bar starts empty.
     * onEnd runs when the bar has finished moving.
     */
    public void setSearchOpen(final boolean open, boolean animate, final Runnable onEnd)
    {
        // The open position overlaps the top bar by 1 dp. A 112 px top bar at 2x density gives 112
        // - 2 = 110 px.
        final float offset = topBar.getHeight() - AppUtils.dpToPx(getContext(), 1.0f);

        if (searchEditText != null)
            searchEditText.setText("");

        isSearchOpen = open;

        if (!animate)
        {
            if (bottomSearchBar != null)
            {
                bottomSearchBar.setTranslationY(open ? offset : 0);
                AppUtils.setEnabledRecursive(bottomSearchBar, open);
                bottomSearchBar.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
            }

            if (onEnd != null)
                onEnd.run();
        }
        else
        {
            // Opening uses a 150 ms animator on translationY. The bar becomes visible when the
            // animation starts, so it can be seen while closing, and it is hidden only when a
            // close ends.
            Interpolator interpolator = open ? new AccelerateInterpolator() : new DecelerateInterpolator();

            ObjectAnimator anim = ObjectAnimator.ofFloat(bottomSearchBar, "translationY", open ? offset : 0);
            anim.setDuration(150);
            anim.setInterpolator(interpolator);
            anim.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animator animation)
                {
                    AppUtils.setEnabledRecursive(bottomSearchBar, open);
                    bottomSearchBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    bottomSearchBar.setVisibility(open ? View.VISIBLE : View.INVISIBLE);

                    if (onEnd != null)
                        onEnd.run();

                    // The keyboard opens only once the bar has stopped moving, with the text field
                    // in its final place.
                    if (open)
                        AppUtils.showKeyboard(getContext(), searchEditText);
                }
            });

            anim.start();
        }
    }

    /**
     * Needs searchEditText, bottomSearchBar, topBar, seekBar, viewPager, the preview stubs, issue
     * and pageIndex to be set. Each stub is inflated at most once, because a view field that is
     * already set blocks a second inflate, so the method can run again on the same view.
     */
    protected void setupViews()
    {
        // Tapping either the text field or the search bar around it brings up the keyboard.
        View.OnClickListener keyboardOpener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (searchEditText != null)
                    AppUtils.showKeyboard(getContext(), searchEditText);

            }
        };

        searchEditText.setOnEditorActionListener(this);
        searchEditText.setOnClickListener(keyboardOpener);
        bottomSearchBar.setOnClickListener(keyboardOpener);

        // The AppSettings flags decide which optional buttons exist. With no settings, no optional
        // button is inflated and the HUD takes the auto-hide path below.
        AppSettings settings = SettingsManager.getInstance().getSettings(true);

        if (settings != null)
        {
            if (settings.getShowAlternateHudToggle() && toggleButton == null && toggleButtonStub != null)
            {
                toggleButton = toggleButtonStub.inflate();
                toggleButton.setOnClickListener(this);
                // Right padding equal to one reader button keeps the top bar's content clear of
                // the toggle button, which is brought to the front at the end of this method.
                topBar.setPadding(0, 0, (int) getResources().getDimension(R.dimen.reader_button_size), 0);
            }

            if (!settings.getHideReaderXformToggle() && hotspotButton == null && hotspotButtonStub != null)
            {
                hotspotButton = hotspotButtonStub.inflate();
                hotspotButton.setOnClickListener(this);
                hotspotButton.setSelected(true);
            }

            String shareUrl = this.issue.getShareUrl();

            // The share button exists only when the issue has a share URL. Its article and page
            // tags start null, so a share from the top bar carries just the issue URL.
            if (!TextUtils.isEmpty(shareUrl) && shareButton == null && shareButtonStub != null)
            {
                shareButton = shareButtonStub.inflate();
                shareButton.setOnClickListener(this);
                shareButton.setTag(R.id.share_url, shareUrl);
                shareButton.setTag(R.id.share_article_id, null);
                shareButton.setTag(R.id.share_page, null);

                // Without a hotspot button, the share button moves to the parent's end edge.
                // ALIGN_PARENT_END needs API 17, and older devices get ALIGN_PARENT_RIGHT.
                if (hotspotButton == null)
                {
                    ViewGroup.LayoutParams lp = shareButton.getLayoutParams();

                    if (lp instanceof RelativeLayout.LayoutParams)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_END);

                        else
                            ((RelativeLayout.LayoutParams) lp).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                    else
                    {
                        Logger.logError("Oi! The fragment_reader.xml has changed and the shareButton is no longer located in a RelativeLayout!");
                    }
                }
            }
        }

        // Items are indexed before setupPreview creates the adapter, so on the first setup
        // indexItems finds no adapter and refreshes no pins.
        updateDynamicContent();
        indexItems(issue.getXFormHotspots());

        if (seekBar != null)
        {
            seekBar.getProgressDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            seekBar.setOnSeekBarChangeListener(this);
        }

        // Orientation must be known before setupPreview picks the preview stub and pager position
        // mode.
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setupPreview();

        if (settings != null && settings.getShowHudOnStart())
        {
            // On the first run isUiVisible is true, so this shows the bars at once without
            // animation. When the flag is already false, it animates the hidden state again.
            setUiVisible(isUiVisible, !isUiVisible);
        }
        else
        {
            final View rootView = getView();
            if (rootView != null)
            {
                // When the HUD is not kept on start, the bars are shown at first and then, 500 ms
                // after the first full layout, toggled with animation. That usually hides them.
                // The listener removes itself so later layouts do not toggle again, with the
                // pre-API 16 method name on older devices.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(

                        new ViewTreeObserver.OnGlobalLayoutListener()
                        {
                            @Override
                            public void onGlobalLayout()
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                else
                                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        setUiVisible(!isUiVisible, true);
                                    }
                                }, 500);
                            }
                        });
            }

            // Only the first START_PAGE entry whose URL matches Patterns.WEB_URL is used, and the
            // break stops the search there.
            if (issue != null && !startPageShown)
            {
                startPageShown = true;

                List<DynamicContent> dynamicContent = issue.getDynamicContent();

                if (dynamicContent != null && !dynamicContent.isEmpty())
                {
                    for (DynamicContent content : dynamicContent)
                    {
                        final String url = content.getUrl();

                        if (content.getType().equals(DynamicContent.START_PAGE) && !TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url).matches())
                        {
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // Any earlier start page on the back stack is popped
                                        // first, so at most one sits over the reader. The whole
                                        // transaction is wrapped, so a failure 500 ms later is
                                        // logged and not thrown on the main thread.
                                        getFragmentManager().popBackStack(StartPageFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                        StartPageFragment fragment = StartPageFragmentBuilder.builder()
                                                .setUrl(url)
                                                .setStartPage(true)
                                                .build();

                                        getFragmentManager()
                                                .beginTransaction()
                                                .setCustomAnimations(R.anim.enter_from_left, 0, 0, R.anim.exit_to_right)
                                                .add(R.id.root_container, fragment, StartPageFragment.class.getSimpleName())
                                                .addToBackStack(StartPageFragment.class.getSimpleName())
                                                .commit();

                                    }
                                    catch (Exception ex)
                                    {
                                        Logger.logDebug(ex);
                                        Crashlytics.logException(ex);
                                    }
                                }
                            }, 500);

                            break;
                        }
                    }
                }
            }
        }

        if (toggleButton != null)
            toggleButton.bringToFront();

        if (topBar != null)
            topBar.invalidate();
    }

    /**
     * Records the page in PageIndex and moves the pager to the matching portrait or landscape
     * position. The page goes to AnalyticsManager even when no index exists yet, and no range
     * check is done here.
     */
    public void goToPage(int page)
    {
        if (pageIndex != null)
        {
            pageIndex.setPage(page);

            if (viewPager != null)
                viewPager.setCurrentItem(isPortrait ? pageIndex.getPortraitPosition() : pageIndex.getLandscapePosition());
        }

        AnalyticsManager.getInstance().setPage(page);
    }

    /**
     * After an orientation change the preview layout, adapter and seek bar range are rebuilt. The
     * shared PageIndex keeps the same page in view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        setupPreview();

        if (toggleButton != null)
            toggleButton.bringToFront();

        if (topBar != null)
            topBar.invalidate();
    }

    @Override
    public void onDestroy()
    {
        // Stops observing, so the issue no longer calls update on a destroyed fragment.
        if (this.issue != null)
            this.issue.deleteObserver(this);

        super.onDestroy();
    }

    /**
     * Handles only the keyboard's search action with a non-empty query, and returns true so the
     * action is consumed. Other actions and empty queries return false and leave the keyboard as
     * it is.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            String query = searchEditText.getText().toString();

            if (!TextUtils.isEmpty(query))
            {
                AppUtils.hideKeyboard(getContext(), searchEditText);

                if (searchCall != null && !searchCall.isCanceled())
                    searchCall.cancel();

                Logger.logWtf("Searching for: {" + query + "}");

                searchCall = ServerApi.searchInMagazine(new ResultCallback<GenericResponse<SearchInMagazineModel>>()
                {
                    @Override
                    public void onResult(GenericResponse<SearchInMagazineModel> response)
                    {
                        // Results open only for a non-null response with code 100. Because
                        // searchCall always holds the newest request, a superseded request that
                        // was cancelled is dropped here.
                        if (response != null && response.getCode() == 100 && (searchCall == null || !searchCall.isCanceled()))
                            openSearchResults(response.getResponse());

                        else
                            Logger.logWtf("But it was..  " + (response == null ? "null" : response.getCode()));
                    }
                }, issueId, query);

                return true;
            }
        }

        return false;
    }

    @Override
    public void onClick(View v)
    {
        // Every click hides the keyboard first, whichever control was tapped.
        AppUtils.hideKeyboard(getContext(), v);

        switch (v.getId())
        {
            case R.id.toggle_button:
                toggleUi();
                break;

            case R.id.hotspot_button:
                if (pageAdapter != null)
                {
                    // The selected state of the hotspot button is the source of truth for whether
                    // pages are interactive. The adapter mirrors it, and nothing toggles when no
                    // adapter exists yet.
                    v.setSelected(!v.isSelected());
                    pageAdapter.setInteractive(v.isSelected());
                }

                break;

            case R.id.share_button:
                FragmentActivity activity = getActivity();

                if (activity instanceof ReaderActivity)
                    ((ReaderActivity) activity).onShareButton(v);

                break;

            case R.id.toc_button:
                // Any TOC already on the back stack is popped at once before a new one is added,
                // so repeated taps leave a single TOC.
                getFragmentManager().popBackStackImmediate(TocFragment.class.getSimpleName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                TocFragment fragment = TocFragmentBuilder.builder()
                        .issueId(issueId)
                        .build();

                getFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_bottom, 0, 0, R.anim.exit_to_bottom)
                        .add(R.id.root_container, fragment, TocFragment.class.getSimpleName())
                        .addToBackStack(TocFragment.class.getSimpleName())
                        .commit();

                break;
        }
    }

    /**
     * Shows the live preview only while the user drags and the setting is on. Labels show 1-based
     * page numbers and storage pages are looked up 0-based, so portrait progress 0 shows "1" and
     * loads storage page 0. Any exception is logged, so a preview failure never breaks the drag.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        try
        {
            if (seekBar != null && fromUser)
            {
                AppSettings settings = SettingsManager.getInstance().getSettings(true);

                if (settings.getReaderScrollPreview())
                {
                    showPreview();

                    if (isPortrait)
                    {
                        if (sliderText != null)
                            sliderText.setText(String.valueOf(seekBar.getProgress() + 1));

                        if (issue != null)
                        {
                            Page page = issue.getStoragePage(seekBar.getProgress());

                            if (page != null && !TextUtils.isEmpty(page.getFilePath()))
                                previewImage.setImageURI(Uri.fromFile(new File(page.getFilePath())));
                        }
                    }
                    else
                    {
                        // In landscape every slider step covers a spread of two pages
                        if (sliderText != null)
                        {
                            int leftPage = seekBar.getProgress() * 2;
                            int rightPage = leftPage + 1;

                            String leftText = leftPage > 0 ? String.valueOf(leftPage) : " ";
                            // The right label is left blank past the last page. With getEndPage()
                            // of 10, progress 4 shows "8 - 9" and progress 5 shows "10 -  ".
                            String rightText = rightPage <= issue.getEndPage() ? String.valueOf(rightPage) : " ";

                            sliderText.setText(String.format("%s - %s", leftText, rightText));
                        }

                        if (issue != null)
                        {
                            // Storage index is one below the shown page number, so progress 3
                            // shows "6 - 7" and loads storage pages 5 and 6. At progress 0 the
                            // left index is -1 and only the right image, storage page 0, is looked
                            // up.
                            int leftProgress = seekBar.getProgress() * 2 - 1;
                            int rightProgress = leftProgress + 1;
                            Page page;

                            page = issue.getStoragePage(leftProgress);

                            if (page != null && !TextUtils.isEmpty(page.getFilePath()))
                                previewImageLeft.setImageURI(Uri.fromFile(new File(page.getFilePath())));

                            page = issue.getStoragePage(rightProgress);

                            if (page != null && !TextUtils.isEmpty(page.getFilePath()))
                                previewImageRight.setImageURI(Uri.fromFile(new File(page.getFilePath())));
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logVerbose(ex);
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    /**
     * The pager jumps only when the drag ends. The slider position is turned into a page through
     * the orientation's mapping, then goToPage turns it back into a pager position. It needs
     * pageIndex to be set.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (isPortrait)
            pageIndex.setPortraitPosition(seekBar.getProgress());
        else
            pageIndex.setLandscapePosition(seekBar.getProgress());

        goToPage(pageIndex.getPage());
        hidePreview();
    }

    /**
     * Receives notifications from the issue registered in loadIssue. An IssueAsset brings a newer
     * issue object and page count, an XFormGroup named after this issue reindexes hotspots, and an
     * XFormArticleGroup for this issue may inflate the dynamic-content view.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        if (data instanceof IssueAsset)
        {
            IssueAsset asset = (IssueAsset) data;
            Issue storedItem = asset.getIssue();

            // Updates for other issues are ignored. The issue comes from shared storage and can
            // report on any issue.
            if (issueId.equals(storedItem.getId()))
            {
                this.issue = storedItem;
                // The last page is refreshed because the stored issue's end page can change
                // between updates.
                pageIndex.setLastPage(issue.getEndPage() - 1);

                // Thumbnail assets do not refresh the fragment showing their page, and neither
                // do assets with no page.
                if (asset.getAssetType() != IssueAsset.AssetType.Thumbnail && asset.getPage() != null)
                    pageAdapter.updateAdjacentFragment(asset.getPage());

                // Every asset update for this issue refreshes the download bar, whatever kind of
                // asset it is.
                updateProgress();
            }
        }
        else if (data instanceof XFormGroup)
        {
            XFormGroup group = (XFormGroup) data;

            if (group.getName().equals(this.issueId) && group.getItems() != null)
                indexItems(group.getItems());
        }
        else if (data instanceof XFormArticleGroup)
        {
            if (((XFormArticleGroup) data).getIssueId().equals(issueId))
                updateDynamicContent();
        }
    }

    /**
     * Rebuilds the preview overlay and pager adapter for the current orientation, then restores
     * the seek bar and pager to the current page. It needs viewPager, seekBar, pageIndex and both
     * preview stubs.
     */
    protected void setupPreview()
    {
        // The old overlay is detached first, so after a rotation only the layout for the new
        // orientation is on screen.
        if (sliderView != null)
            ((ViewGroup) sliderView.getParent()).removeView(sliderView);

        if (isPortrait)
        {
            // A stub loses its parent once inflated. Putting it back under the root view lets a
            // later call for the same orientation inflate a fresh overlay.
            if (verticalPreviewStub.getParent() != null)
                sliderView = verticalPreviewStub.inflate();

            if (getView() != null)
                ((ViewGroup) getView()).addView(verticalPreviewStub);

            previewImage = (SimpleDraweeView) sliderView.findViewById(R.id.slider_preview_image);
            sliderText = (TextView) sliderView.findViewById(R.id.slider_textView);
        }
        else
        {
            if (horizontalPreviewStub.getParent() != null)
                sliderView = horizontalPreviewStub.inflate();

            if (getView() != null)
                ((ViewGroup) getView()).addView(horizontalPreviewStub);

            previewImageLeft = (SimpleDraweeView) sliderView.findViewById(R.id.slider_preview_image_left);
            previewImageRight = (SimpleDraweeView) sliderView.findViewById(R.id.slider_preview_image_right);
            sliderText = (TextView) sliderView.findViewById(R.id.slider_textView);
        }

        // The adapter is rebuilt on every call because it is created for one orientation, and
        // portrait and landscape map pages to pager positions differently. The old one stops
        // listening to the pager.
        viewPager.removeOnPageChangeListener(pageAdapter);
        pageAdapter = new ArticlePagerAdapter(this, issue, isPortrait);

        // Each page the user settles on is stored through the orientation's mapping. The issue is
        // then asked to prioritise that page's download, and the seek bar and analytics follow.
        pageAdapter.setPageSelectedListener(new ResultCallback<Integer>()
        {
            @Override
            public void onResult(Integer position)
            {
                Crashlytics.setInt("PageNumber", position);

                if (pageIndex != null)
                {
                    if (isPortrait)
                        pageIndex.setPortraitPosition(position);
                    else
                        pageIndex.setLandscapePosition(position);

                    issue.prioritizeDownload(pageIndex.getPage());
                }

                if (seekBar != null)
                    seekBar.setProgress(position);

                AnalyticsManager.getInstance().setPage(pageIndex.getPage());
            }
        });

        // The adapter is set before the seek bar range and before goToPage, so setCurrentItem
        // moves within the new adapter's positions.
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(pageAdapter);

        seekBar.setMax(isPortrait ? pageIndex.getPortraitMax() : pageIndex.getLandscapeMax());
        seekBar.setProgress(isPortrait ? pageIndex.getPortraitPosition() : pageIndex.getLandscapePosition());

        goToPage(pageIndex == null ? 1 : pageIndex.getPage());
    }

    /**
     * Returns whether there was an open search to close, so a caller can treat a close as handled
     * and do nothing further.
     */
    public boolean closeSearch()
    {
        boolean result = false;

        if (isSearchOpen)
        {
            setSearchOpen(false, true, null);
            result = true;
        }

        return result;
    }

    /**
     * No bounds check is done here, and the number one below the current page goes straight to
     * goToPage.
     */
    public void previousPage()
    {
        goToPage(pageIndex.getPage() - 1);
    }

    public void nextPage()
    {
        goToPage(pageIndex.getPage() + 1);
    }

    public void toggleUi()
    {
        setUiVisible(!isUiVisible, true);
    }

    /**
     * Leaves through the activity's back handling. The cast assumes the host is ReaderActivity,
     * and a detached fragment does nothing.
     */
    public void closeReader()
    {
        ReaderActivity activity = (ReaderActivity) getActivity();

        if (activity != null)
            activity.onBackPressed();
    }

    /**
     * Cancels any pending search, since opening or closing the bar clears its text and a late
     * result would no longer match.
     */
    public void toggleSearch()
    {
        if (searchCall != null && !searchCall.isCanceled())
            searchCall.cancel();

        setSearchOpen(!isSearchOpen, true, null);
    }

    /**
     * Fades the preview in over 250 ms, but only when it is not already visible. Visibility turns
     * on at the start of the fade.
     */
    protected void showPreview()
    {
        if (sliderView != null && sliderView.getVisibility() != View.VISIBLE)
        {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(250);
            animation.setFillAfter(true);
            animation.setAnimationListener(new AnimationListenerAdapter()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    sliderView.setVisibility(View.VISIBLE);
                }
            });

            sliderView.startAnimation(animation);
        }
    }

    /**
     * Fades out from the overlay's current alpha and sets it invisible only when the fade ends, so
     * a visible preview can always fade out.
     */
    protected void hidePreview()
    {
        if (sliderView != null && sliderView.getVisibility() == View.VISIBLE)
        {
            AlphaAnimation animation = new AlphaAnimation(sliderView.getAlpha(), 0f);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(250);
            animation.setFillAfter(true);
            animation.setAnimationListener(new AnimationListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    sliderView.setVisibility(View.INVISIBLE);
                }
            });

            sliderView.startAnimation(animation);
        }
    }

    /**
     * The download bar is shown only while the issue reports it is downloading, with a maximum of
     * three times the end page. Otherwise it is removed from layout.
     */
    protected void updateProgress()
    {
        if (progressBar != null)
        {
            if (issue != null && issue.isDownloading())
            {
                progressBar.setMax(issue.getEndPage() * 3);
                progressBar.setProgress(issue.getProgress());
                progressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reports the issue's XForm articles to analytics each time they are present, but inflates the
     * dynamic-content view only the first time. A missing or empty article list does nothing.
     */
    protected void updateDynamicContent()
    {
        if (issue != null &&
                issue.getXFormArticles() != null &&
                issue.getXFormArticles().isEmpty() == false)
        {
            AnalyticsManager.getInstance().setSections(issue.getXFormArticles());


            if (dynamicContentView == null && dynamicContentStub != null)
            {
                dynamicContentView = dynamicContentStub.inflate();
                dynamicContentView.setOnClickListener(this);
            }
        }
    }

    /**
     * Always returns the portrait pager position, whatever the orientation, and 0 before a
     * PageIndex exists.
     */
    public int getCurrentPage()
    {
        return pageIndex == null ? 0 : pageIndex.getPortraitPosition();
    }

    /**
     * Returns the z-ordered items for a page. It is null both before any indexing and for a page
     * with no items, so callers must check for null.
     */
    public List<HotItem> getItemsForPage(int page)
    {
        return itemsByPage == null ? null : itemsByPage.get(page);
    }
}
