/*
 * Opens ReaderActivity_ under Robolectric on issue 1001 and checks paging, zoom, the bars,
 * contents, hotspots, sharing, search and the saved bookmark. setUp first downloads the whole
 * issue from a local BackendServer, using LibraryJobsTest's fetch and await. open starts the
 * activity with the issue id and a one-based bookmark page, idles the main looper and returns the
 * ReaderFragment by tag. idleFor advances virtual time so posted animations and jobs finish.
 * bounds, collectTexts and shownTexts measure views in window coordinates, and tap sends a down/up
 * pair through the decor view so normal touch dispatch picks the target.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.LibraryJobsTest.await;
import static unnamed.LibraryJobsTest.fetch;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.reader.renderer.PageView;
import com.valnomex.wl.bmwmotorrad.R;

import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.reader.ReaderActivity_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BackendServer;

/** The reader's jobs on issue 1001 downloaded from the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderJobsTest.App.class)
public class ReaderJobsTest {

    /** The real application; Robolectric gives no native library dir, which Fresco's SoLoader needs. */
    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so a real, writable directory is in place when the
            // application's startup code looks for native libraries.
            getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
            super.onCreate();
        }
    }

    private BackendServer server;
    private Application app;
    private ActivityController<ReaderActivity_> controller;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, new File("stubs/server/data"));
        server.start();
        AppConfig.setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        final Issue issue = fetch();
        issue.startDownload();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until downloading has stopped with progress at 12, so every test opens a
                // fully stored issue.
                return !issue.isDownloading() && issue.getProgress() == 12;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The page is one-based, while pager items are zero-based: open(3) lands on item 2.
     */
    private ReaderFragment open(int page) throws Exception {
        Intent intent = new Intent(app, ReaderActivity_.class)
                .putExtra("reader_issue_id_extra_key", "1001")
                .putExtra("reader_bookmark_extra_key", page);
        controller = Robolectric.buildActivity(ReaderActivity_.class, intent).setup();
        // Idling commits the pending fragment transactions, so the tag lookup below finds the
        // reader.
        shadowOf(Looper.getMainLooper()).idle();
        return (ReaderFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ReaderFragment");
    }

    @Test
    public void opensAtTheBookmark() throws Exception {
        ReaderFragment reader = open(3);
        // Bookmark 3 becomes item 2, page index 3 and current page 2.
        assertEquals(2, reader.viewPager.getCurrentItem());
        assertEquals(3, reader.pageIndex.getPage());
        assertEquals(2, reader.getCurrentPage());
        // With 4 pages the seek bar's max is 3, one less than the count. The ternary turns a
        // different page count into a failure.
        assertEquals(3, reader.viewPager.getAdapter().getCount() == 4 ? reader.seekBar.getMax() : -1);
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Asks the adapter for the fragment at a position, the way ViewPager does, to reach that
     * page's view.
     */
    private PageFragment pageAt(ReaderFragment reader, int position) {
        return (PageFragment) ((ArticlePagerAdapter) reader.viewPager.getAdapter()).instantiateItem(reader.viewPager, position);
    }

    private Fragment tagged(String tag) {
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void swipesPagesInPortrait() throws Exception {
        ReaderFragment reader = open(1);
        // Portrait shows one page per item, so item 3 is page 4 and seek progress 3.
        assertEquals(4, reader.viewPager.getAdapter().getCount());
        reader.viewPager.setCurrentItem(3);
        idleFor(100);
        assertEquals(4, reader.pageIndex.getPage());
        assertEquals(3, reader.seekBar.getProgress());
    }

    @Test
    @Config(qualifiers = "land")
    public void swipesSpreadsInLandscape() throws Exception {
        ReaderFragment reader = open(1);
        // In landscape 4 pages fill 3 items. Item 1 holds two pages and reports page 2 as its
        // first.
        assertEquals(3, reader.viewPager.getAdapter().getCount());
        reader.viewPager.setCurrentItem(1);
        idleFor(100);
        assertEquals(2, reader.pageIndex.getPage());
        assertEquals(1, reader.getCurrentPage());
        PageView view = pageAt(reader, 1).getView().findViewById(R.id.reader_page_view);
        assertEquals(2, view.getPageCount());
    }

    @Test
    public void seekBarShowsPreviewAndJumps() throws Exception {
        ReaderFragment reader = open(1);
        reader.seekBar.setProgress(2);
        // Called by hand because setProgress alone does not mark the change as coming from the
        // user. Progress 2 is labelled "3", one-based.
        reader.onProgressChanged(reader.seekBar, 2, true);
        TextView label = reader.getView().findViewById(R.id.slider_textView);
        assertEquals("3", label.getText().toString());
        // Releasing the bar jumps the pager to the chosen item once the 300 ms have run.
        reader.onStopTrackingTouch(reader.seekBar);
        idleFor(300);
        assertEquals(2, reader.viewPager.getCurrentItem());
    }

    @Test
    public void doubleTapZoomsAndDragPans() throws Exception {
        ReaderFragment reader = open(1);
        final PageView view = pageAt(reader, 0).getView().findViewById(R.id.reader_page_view);
        // Waits for a first rendered part, so the view is laid out and drawing before gestures
        // arrive.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return view.getCacheManager().getParts().iterator().hasNext();
            }
        });
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Two taps at the centre, 100 ms apart, form a double tap, which zooms to exactly 2x.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(500);
        assertEquals(2f, view.getZoom(), 0.001f);
        assertTrue(view.isZoomed());

        float before = view.getCurrentXOffset();
        t = SystemClock.uptimeMillis();
        // A drag of 80 px to the right in two moves must raise the x offset. Afterwards the view
        // has to render parts again at zoom 2.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + 80, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + 80, y, 0));
        idleFor(100);
        assertTrue(view.getCurrentXOffset() > before);
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (RenderedPart part : view.getCacheManager().getParts()) {
                    if (part.getZoom() == 2f) return true;
                }
                return false;
            }
        });
    }

    @Test
    public void leavingTheReaderEndsThePagesRenderThreads() throws Exception {
        ReaderFragment reader = open(1);
        final PageView view = pageAt(reader, 0).getView().findViewById(R.id.reader_page_view);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return view.getRenderingHandler() != null;
            }
        });
        // The render handler's looper thread. After the activity is destroyed, it must end within
        // 5 seconds.
        Thread renderThread = view.getRenderingHandler().getLooper().getThread();
        controller.get().finish();
        controller.pause().stop().destroy();
        renderThread.join(5000);
        assertFalse(renderThread.isAlive());
    }

    @Test
    public void tapOnThePageHidesAndShowsTheBars() throws Exception {
        ReaderFragment reader = open(2);
        PageView view = pageAt(reader, 1).getView().findViewById(R.id.reader_page_view);
        // Each single tap toggles the bars. The seek bar is disabled while they are hidden.
        view.onSingleTap(view.getWidth() / 2f, view.getHeight() / 2f);
        idleFor(300);
        assertFalse(reader.isUiVisible);
        assertFalse(reader.seekBar.isEnabled());
        view.onSingleTap(view.getWidth() / 2f, view.getHeight() / 2f);
        idleFor(300);
        assertTrue(reader.isUiVisible);
        assertTrue(reader.seekBar.isEnabled());
    }

    /**
     * The texts that the screen shows over the area, top to bottom, each whole and each below the
     * one before it, so that none covers another.
     */
    private static List<TextView> shownTexts(View screen, View area) {
        List<TextView> texts = new ArrayList<>();
        collectTexts(screen, texts);
        // Walks backwards so removing an entry does not shift the ones still to check.
        for (int i = texts.size() - 1; i >= 0; i--) {
            if (!Rect.intersects(bounds(texts.get(i)), bounds(area))) texts.remove(i);
        }
        Collections.sort(texts, new Comparator<TextView>() {
            public int compare(TextView a, TextView b) {
                return bounds(a).top - bounds(b).top;
            }
        });
        // Starting at the area's top, each text must be fully visible, its visible rect equal to
        // its bounds, and must start at or below the previous one's bottom.
        int bottom = bounds(area).top;
        for (TextView text : texts) {
            Rect visible = new Rect();
            assertTrue(text.getGlobalVisibleRect(visible) && visible.equals(bounds(text)));
            assertTrue(visible.top >= bottom);
            bottom = visible.bottom;
        }
        return texts;
    }

    private static void collectTexts(View view, List<TextView> texts) {
        // Hidden subtrees and empty texts are skipped, so only words the user can see count.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Window coordinates, so rects from different containers compare directly.
     */
    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** A finger's tap on the middle of the view, through the window. */
    private void tap(View view) {
        Rect r = bounds(view);
        // Dispatching through the decor view lets whichever view is on top at that point receive
        // the touch.
        View window = controller.get().getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        idleFor(300);
    }

    @Test
    public void contentsShowEachCategoryAboveItsArticlesAndJumpToATappedOne() throws Exception {
        ReaderFragment reader = open(1);
        tap(reader.getView().findViewById(R.id.toc_button));
        View screen = tagged("TocFragment").getView();
        List<TextView> texts = shownTexts(screen, screen.findViewById(R.id.toc_list));
        List<String> shown = new ArrayList<>();
        for (TextView text : texts) shown.add(text.getText().toString());
        // Each category is followed by its articles, each article title by its page label, in this
        // order from top to bottom.
        assertEquals(Arrays.asList("Features", "A walk along the coast", "Page 2", "Lighthouses", "Page 3",
                "Practical", "Where to stay", "Page 4"), shown);
        // Tapping an article closes the contents and moves to its page: Lighthouses, page 3, is
        // item 2.
        tap(texts.get(shown.indexOf("Lighthouses")));
        assertEquals(null, tagged("TocFragment"));
        assertEquals(2, reader.viewPager.getCurrentItem());
    }

    @Test
    public void contentsRowReusedForAnArticleWithoutItsPageFileShowsNoCover() throws Exception {
        ReaderFragment reader = open(1);
        tap(reader.getView().findViewById(R.id.toc_button));
        // The first cover's parent is one reusable contents row.
        View row = (View) tagged("TocFragment").getView().findViewById(R.id.page_cover).getParent();
        SimpleDraweeView cover = row.findViewById(R.id.page_cover);
        Issue issue = StorageManager.getInstance().getIssue("1001");
        // The drawee's controller names the image it shows: here page 2's, of the first article.
        String page2 = Uri.fromFile(new File(issue.getStoragePage(1).getFilePath())).toString();
        assertTrue(cover.getController().toString().contains(page2));
        // The list reuses that row for the third article, on page 4, whose page file is gone.
        assertTrue(new File(issue.getStoragePage(3).getFilePath()).delete());
        // Read by reflection so the row can be rebound directly.
        TocAdapter adapter = ReflectionHelpers.getField(tagged("TocFragment"), "adapter");
        // Rebinding the row at position 2, the third article, passes the row in as the view to
        // reuse, the way a scrolling list would.
        adapter.getView(2, row, (ViewGroup) row.getParent());
        assertFalse(cover.getController().toString().contains(page2));
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp-port")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topBarWordsStayApartAt320dp() throws Exception {
        View bar = open(1).getView().findViewById(R.id.reader_top_bar);
        TextView contents = bar.findViewById(R.id.toc_button);
        TextView share = bar.findViewById(R.id.share_button);
        TextView hotspots = bar.findViewById(R.id.hotspot_button);
        assertFalse(Rect.intersects(bounds(contents), bounds(share)));
        assertFalse(Rect.intersects(bounds(share), bounds(hotspots)));
        for (TextView button : new TextView[] {contents, share, hotspots}) {
            assertEquals(1, button.getLayout().getLineCount());
            // Each label must fit on one line inside the button's padding; a wrapped or clipped
            // word fails here.
            assertTrue(button.getLayout().getLineWidth(0) <= button.getWidth() - button.getTotalPaddingLeft() - button.getTotalPaddingRight());
        }
    }

    @Test
    public void hotspotTapsOpenPageLinkAndArticle() throws Exception {
        ReaderFragment reader = open(1);
        // h3 (type 5, page 1) links to page 3
        assertTrue(pageAt(reader, 0).onSingleClick(0.7f, 0.85f, 0));
        idleFor(100);
        assertEquals(2, reader.viewPager.getCurrentItem());

        // h2 (type 4, page 4) opens its web page
        reader.goToPage(4);
        idleFor(100);
        pageAt(reader, 3).onSingleClick(0.2f, 0.75f, 0);
        idleFor(300);
        Fragment page = tagged("StartPageFragment");
        // The hotspot opens a StartPageFragment whose url argument ends in the help page.
        assertTrue(page.getArguments().getString("url").endsWith("files/help.html"));

        // h1 (type 1, page 2) offers its article
        reader.goToPage(2);
        idleFor(100);
        pageAt(reader, 1).onSingleClick(0.11f, 0.21f, 0);
        idleFor(100);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The article hotspot offers a menu of three entries. Picking position 1 opens the gallery
        // fragment.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        menu.getListView().performItemClick(null, 1, 1);
        idleFor(300);
        assertNotNull(tagged("BaseGalleryFragment"));
    }

    @Test
    public void shareSendsTheIssueLinkOfThePage() throws Exception {
        ReaderFragment reader = open(3);
        reader.getView().findViewById(R.id.share_button).performClick();
        // Share starts a chooser whose wrapped send intent carries the text.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link ends with the issue id and the bookmarked page 3.
        assertEquals("https://www.publisher.example/share/1001/3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Searches the issue through the search bar; returns the list once it shows its two hits. */
    private RecyclerView search(ReaderFragment reader, String query) throws Exception {
        // Opens the search bar before text is entered. The editor action must report that it
        // handled the search.
        reader.toggleSearch();
        idleFor(300);
        reader.searchEditText.setText(query);
        assertTrue(reader.onEditorAction(reader.searchEditText, EditorInfo.IME_ACTION_SEARCH, null));
        await(new Callable<Boolean>() {
            public Boolean call() {
                Fragment results = tagged("SearchResultsFragment");
                if (results == null || results.getView() == null) return false;
                RecyclerView list = results.getView().findViewById(R.id.recycler_view);
                // Ready only when the list holds exactly two hits and the second one has a bound
                // view holder to click.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 2
                        && list.findViewHolderForAdapterPosition(1) != null;
            }
        });
        return tagged("SearchResultsFragment").getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void searchListsHitsAndJumpsToOne() throws Exception {
        final ReaderFragment reader = open(1);
        RecyclerView list = search(reader, "lighthouse");
        // The second hit for "lighthouse" closes the results and moves to item 2.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idleFor(500);
        assertEquals(null, tagged("SearchResultsFragment"));
        assertEquals(2, reader.viewPager.getCurrentItem());
    }

    @Test
    public void articleHitInAnIssueWithoutHotspotsLeavesThePageAsItIs() throws Exception {
        // With an empty hotspot list, the article hit has nowhere to point, so the pager stays on
        // item 0.
        StorageManager.getInstance().getIssue("1001").setXFormHotspotsJson("[]");
        ReaderFragment reader = open(1);
        search(reader, "coast").findViewHolderForAdapterPosition(0).itemView.performClick();
        idleFor(500);
        assertEquals(null, tagged("SearchResultsFragment"));
        assertEquals(0, reader.viewPager.getCurrentItem());
    }

    @Test
    public void hidingTheBarsAtOnceClosesAnOpenSearch() throws Exception {
        ReaderFragment reader = open(1);
        reader.getView().findViewById(R.id.reader_search_button).performClick();
        idleFor(300);
        // Hiding the bars with both flags false must also close the open search.
        reader.setUiVisible(false, false);
        assertFalse(reader.isSearchOpen);
        assertFalse(reader.isUiVisible);
    }

    @Test
    public void bookmarkIsSentOnExit() throws Exception {
        ReaderFragment reader = open(1);
        // Item 3 is page 4. On exit the reader sends it as the bookmark.
        reader.viewPager.setCurrentItem(3);
        idleFor(100);
        controller.get().finish();
        controller.pause().stop().destroy();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Fetched from the backend on every poll, so this passes only once the server has
                // stored page 4.
                return fetch().getBookmark().getPage() == 4;
            }
        });
    }
}
