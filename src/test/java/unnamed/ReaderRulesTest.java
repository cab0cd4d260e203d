/*
 * Checks three reader rules against the real classes under Robolectric. It tests how PageIndex
 * converts between page numbers and portrait or landscape positions and how it clamps pages that
 * are out of range. It tests how OverlayView picks the hotspot under a point on a page. It tests
 * how SearchResultsAdapter orders and publishes in-issue search results. The adapter's work
 * finishes on another thread and reaches the list through a task posted to the main looper, so the
 * adapter tests pump that looper themselves and check the count both before and after it runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineResult;
import com.valnomex.whitelabel.reader.helpers.PageIndex;
import com.valnomex.whitelabel.reader.renderer.OverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The reader's rules: page/position mapping, the hotspot hit test, the search results' order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderRulesTest {

    @Test
    public void pageIndexMapsPagesToPortraitAndLandscapePositions() {
        // With (4, 9) the asserts fix the layout: page 5 sits at portrait position 4 and landscape
        // position 2, and 9 portrait positions fold into 5 landscape ones. That fits page 1 alone,
        // then pairs 2–3, 4–5, 6–7 and 8–9.
        PageIndex index = new PageIndex(4, 9);
        assertEquals(5, index.getPage());
        assertEquals(4, index.getPortraitPosition());
        assertEquals(2, index.getLandscapePosition());
        assertEquals(9, index.getPortraitMax());
        assertEquals(5, index.getLandscapeMax());

        index.setLandscapePosition(0);
        assertEquals(1, index.getPage());
        // Landscape position 3 maps to page 6, the first page of its pair, and reading the
        // position back gives 3 again.
        index.setLandscapePosition(3);
        assertEquals(6, index.getPage());
        assertEquals(3, index.getLandscapePosition());
        index.setPortraitPosition(7);
        assertEquals(8, index.getPage());

        // Out-of-range pages are clamped: 42 becomes 10 and 0 becomes 1, and after setLastPage(3)
        // the upper bound drops so that 42 becomes 4.
        index.setPage(42);
        assertEquals(10, index.getPage());
        index.setPage(0);
        assertEquals(1, index.getPage());
        index.setLastPage(3);
        index.setPage(42);
        assertEquals(4, index.getPage());
    }

    /**
     * Builds a HotItem on page 1 through the app's own JSON reader, so the item is filled the way
     * parsed data fills it; the floats are written with Java's default formatting, e.g. 10.0.
     */
    private static HotItem item(String id, int type, float x, float y, float w, float h, float z) {
        return AppUtils.fromJson("{\"id\":\"" + id + "\",\"type\":" + type + ",\"page\":1,\"x\":" + x + ",\"y\":" + y
                + ",\"width\":" + w + ",\"height\":" + h + ",\"z_index\":" + z + "}", HotItem.class);
    }

    @Test
    public void hitTestFindsTheTopPinAtThePoint() {
        OverlayView overlay = new OverlayView(RuntimeEnvironment.getApplication(), null);
        List<HotItem> items = new ArrayList<>(Arrays.asList(
                item("top", 2, 10, 10, 40, 40, 5),
                item("under", 2, 20, 20, 40, 40, 1),
                item("icon", 1, 80, 80, 5, 5, 0)));
        // The overlay is handed the items already in ZIndexComparator order.
        Collections.sort(items, new HotItem.ZIndexComparator());
        overlay.setHotPins(1, items);

        // The expected answers match the point multiplied by 100 against the items' boxes: 0.3
        // lands at 30, inside both top (10–50) and under (20–60), and top's z_index of 5 beats
        // under's 1.
        assertEquals("top", overlay.findLinkAt(0.3f, 0.3f, 1));
        // 55 lies past top's edge at 50 but inside under, 84 lies inside icon's 80–85 and 90 lies
        // in no box; page 0 has no pins at all, so the point that hit on page 1 gives null there.
        assertEquals("under", overlay.findLinkAt(0.55f, 0.55f, 1));
        assertEquals("icon", overlay.findLinkAt(0.84f, 0.84f, 1));
        assertNull(overlay.findLinkAt(0.9f, 0.9f, 1));
        assertNull(overlay.findLinkAt(0.3f, 0.3f, 0));
    }

    @Test
    public void searchResultsAreOrderedByPageTitleHitsFirst() throws Exception {
        // One title match and four text matches, one of them with a page that is not a number. The
        // expected list below has four entries, so the unreadable page is left out and both
        // matches on page 5 stay.
        SearchInMagazineModel model = AppUtils.fromJson("{\"title_matches\":[{\"page\":\"5\",\"is_article\":true,\"article_id\":\"a\"}],"
                + "\"text_matches\":[{\"page\":\"5\"},{\"page\":\"x\"},{\"page\":\"2\"},{\"page\":\"10\"}]}", SearchInMagazineModel.class);
        final SearchResultsAdapter adapter = new SearchResultsAdapter(RuntimeEnvironment.getApplication()) {
            @Override
            public void onClick(android.view.View view) {
            }
        };
        adapter.loadResults(new Issue(), model);
        // The results arrive through the main looper after a worker builds them, so the loop
        // sleeps and drains the looper for up to 500 × 10 ms until all four show up.
        for (int i = 0; i < 500 && adapter.getItemCount() < 4; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, adapter.getItemCount());
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each row's bound result is read back from the holder's tag. The order expected is
            // numeric, 2 before 10, with the title match ahead of the text match on the same page.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
            adapter.onBindViewHolder(holder, i);
            SearchInMagazineResult result = (SearchInMagazineResult) holder.itemView.getTag();
            order.add(result.getPage() + (result.isArticle() ? "a" : ""));
        }
        assertEquals(Arrays.asList("2", "5a", "5", "10"), order);
    }

    /** Waits until the main looper has a task queued: the adapter's handover from its worker. */
    private static void awaitPosted() throws InterruptedException {
        // Returns after about five seconds even if nothing was posted, and the caller's count
        // assertion then fails instead.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void searchResultsChangeOnlyOnTheMainThreadWithTheirNotification() throws Exception {
        SearchInMagazineModel model = AppUtils.fromJson("{\"title_matches\":[],\"text_matches\":[{\"page\":\"1\"},{\"page\":\"2\"}]}",
                SearchInMagazineModel.class);
        SearchResultsAdapter adapter = new SearchResultsAdapter(RuntimeEnvironment.getApplication()) {
            @Override
            public void onClick(android.view.View view) {
            }
        };
        // Drains whatever construction queued, so awaitPosted sees only the task that loadResults
        // posts and does not return early on an older one.
        shadowOf(Looper.getMainLooper()).idle();
        adapter.loadResults(new Issue(), model);
        awaitPosted();
        // The posted task is queued but not yet run, so the count still shows the old list: the
        // adapter's data only changes when the main looper runs that task.
        assertEquals(0, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getItemCount());

        // A null model clears the list by the same route, and the two old rows still show until
        // the looper runs.
        adapter.loadResults(new Issue(), null);
        awaitPosted();
        assertEquals(2, adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, adapter.getItemCount());
    }
}
