/*
 * Runs the main screen's store jobs end to end on a real MainApplication, the MainActivity_ screen
 * built by Robolectric and a local BackendServer serving the store data. waitFor drains the main
 * looper and polls until a condition holds, and startStore opens the screen and waits for the
 * store list. bindRow gets a row bound off-screen, while shownRow gets one laid out in the list.
 * Each test starts its own screen, while the server and its URL are shared by the whole class.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.bmwmotorrad.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main-screen jobs of the store, on the stand-in backend's data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreJobsTest.App.class)
public class StoreJobsTest {

	/** The real application; Robolectric gives no native library dir, which Fresco's SoLoader needs. */
	public static class App extends MainApplication {
		@Override
		public void onCreate() {
			// Points the native library directory at the cache directory before the application's
			// own start-up runs, which needs it set.
			getApplicationInfo().nativeLibraryDir = getCacheDir().getPath();
			super.onCreate();
		}
	}

	static BackendServer server;
	/** The main screen the last startStore started. */
	static ActivityController<MainActivity_> started;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves the whole class, and its base URL goes into the backend.url system
		// property before any screen starts.
		server = new BackendServer(0, new File("stubs/server/data"));
		server.start();
		System.setProperty("backend.url", server.getBaseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// AppConfig's base URL is set again before every test, so a test's own changes do not
		// carry into the next one.
		AppConfig.setBaseUrl(server.getBaseUrl());
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Tries up to 400 times, 25 ms apart, for about 10 seconds. The looper is drained before
		// each check so that posted work lands first, and the error ends the test when time runs
		// out.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("condition not met in time");
	}

	/** Starts the main screen and waits until the store list has its rows. */
	static RecyclerView startStore(final MainActivity_[] out) throws Exception {
		// The controller is kept in started so that later code can reach the running screen.
		started = Robolectric.buildActivity(MainActivity_.class).setup();
		out[0] = started.get();
		final RecyclerView[] list = new RecyclerView[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The list may exist before its adapter or its rows do, so all three are checked.
				list[0] = out[0].findViewById(R.id.library_recycler_view);
				return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > 0;
			}
		});
		return list[0];
	}

	/** Creates and binds the row at position, as the list does. */
	static View bindRow(RecyclerView list, int position) {
		RecyclerView.Adapter adapter = list.getAdapter();
		// The row is created for the list but never attached or laid out. That is enough to read
		// what the adapter bound, but not the row's size or scroll state.
		RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
		adapter.onBindViewHolder(holder, position);
		return holder.itemView;
	}

	/** The row at position as the list shows it, scrolled into view. */
	static View shownRow(final RecyclerView list, final int position) throws Exception {
		// Scrolling only requests a layout; the wait until a holder sits at that position is what
		// makes the returned view laid out and attached.
		list.scrollToPosition(position);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.findViewHolderForAdapterPosition(position) != null;
			}
		});
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static String rowTypes(RecyclerView.Adapter adapter) {
		// Appends each row's view type as digits, so "602355455" stands for nine rows only while
		// every type stays a single digit.
		StringBuilder types = new StringBuilder();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			types.append(adapter.getItemViewType(i));
		}
		return types.toString();
	}

	@Test
	public void storeListShowsPanelBannerButtonsAndCategoriesWithIssues() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = startStore(activity);
		// panel, banner, buttons, then each category (one row of 2 on a phone) with its issues; travel
		// holds more than a row, so its row has the more button
		assertEquals("602355455", rowTypes(list.getAdapter()));
		// Row 3 is the first category, whose title the binding sets.
		View category = bindRow(list, 3);
		assertEquals("Travel", ((android.widget.TextView) category.findViewById(R.id.issue_title)).getText().toString());
	}

	@Test
	public void panelTakesItsHeightRatioOfTheListWidth() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		final RecyclerView list = startStore(activity);
		final View panel = shownRow(list, 0);
		// height_ratio 0.25 in the stand-in's store. Robolectric's WebView takes no frame (its
		// setFrame goes to a stand-in provider), so the size the list measured it at is read.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return panel.getMeasuredHeight() > 0;
			}
		});
		// The cast truncates, so a list 1080 wide gives a panel 270 high.
		assertEquals((int) (list.getWidth() * 0.25f), panel.getMeasuredHeight());
	}

	@Test
	public void categoryMoreOpensGalleryThatLoadsTheNextPageOnScrolling() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = startStore(activity);
		// The row must be shown, not just bound, for the click to reach the screen.
		Button more = shownRow(list, 3).findViewById(R.id.category_more_button);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		final MainActivity_ a = activity[0];
		final RecyclerView[] grid = new RecyclerView[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Fragment f = a.getSupportFragmentManager().findFragmentByTag("MagazineListFragment");
				// The gallery fragment's view only comes into being after the transaction runs, so
				// the fragment, its view and its list are each looked up afresh on every try.
				grid[0] = f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.gallery_recycler_view);
				return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getItemCount() > 0;
			}
		});
		// the store held travel's first three pages (6 issues, 3 rows); the last row asks for the fourth
		assertEquals(6, grid[0].getAdapter().getItemCount());
		// Scrolling to the last of the six loaded issues makes the gallery fetch the next page,
		// which adds issue 1007.
		grid[0].scrollToPosition(5);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid[0].getAdapter().getItemCount() == 7;
			}
		});
		assertEquals("1007", ((MagazineAdapter) grid[0].getAdapter()).findMagazine("1007").getId());
	}

	@Test
	public void searchFindsMagazinesByKeyword() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		startStore(activity);
		final MainActivity_ a = activity[0];
		EditText field = a.findViewById(R.id.search_edit_text);
		field.setText("coast");
		// Sending the search action from the field starts the search, as the keyboard's search key
		// would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final RecyclerView results = a.findViewById(R.id.search_recycler_view);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.getAdapter().getItemCount() > 0;
			}
		});
		// The result is looked up by magazine id rather than by row, so the check does not depend
		// on the row order.
		SearchMagazine hit = ((SearchAdapter) results.getAdapter()).findMagazine("1001");
		// the first page whose text holds the keyword
		assertEquals(2, hit.getPage());
	}

	@Test
	public void coverTapOfAPricedIssueExpandsTheCover() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = startStore(activity);
		// row 5 is the second travel issue, 1002, priced and not owned
		View cell = bindRow(list, 5);
		// The magazine is read from the cover's tag, where the binding keeps it.
		assertEquals("1002", ((Magazine) cell.findViewById(R.id.cover_image).getTag(R.id.magazine_object)).getId());
		cell.findViewById(R.id.cover_image).performClick();
		// The expanded cover shows right after the click, without waiting on the looper.
		assertEquals(View.VISIBLE, activity[0].findViewById(R.id.expanded_cover).getVisibility());
	}

	@Test
	public void readOpensTheReaderAtTheBookmarkPage() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		startStore(activity);
		final MainActivity_ a = activity[0];
		// The first travel magazine is taken from the store data that the manager has already
		// loaded.
		Magazine free = StoreFetchManager.getInstance().getCategory("travel").getMagazines().get(0);
		a.openIssue(free);
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The reader is started from a later task, so the wait keeps checking the next
				// started activity until one is there.
				started[0] = shadowOf(a).getNextStartedActivity();
				return started[0] != null;
			}
		});
		assertEquals("1001", started[0].getStringExtra("reader_issue_id_extra_key"));
		// With no bookmark stored for this device, the reader gets page 1.
		assertEquals(1, started[0].getIntExtra("reader_bookmark_extra_key", -1));
	}

	@Test
	public void lowStorageRemovesPartlyDownloadedIssuesOffTheMainThread() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = startStore(activity);
		// Leaves only 10 of 1000 blocks free and available on external storage, the low-storage
		// case that the test name names.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 10, 10);
		// 1002 partly downloaded
		final File dir = new File(activity[0].getDir("storage", 0), "1002");
		dir.mkdirs();
		new File(dir, "thumbnail_0.jpg").createNewFile();
		final Issue part = StorageManager.getInstance().storeIssue(
				new Issue((Magazine) bindRow(list, 5).findViewById(R.id.cover_image).getTag(R.id.magazine_object)));
		// each removal step waits until the main thread is free again
		final CountDownLatch clickReturned = new CountDownLatch(1);
		final AtomicBoolean waitedOut = new AtomicBoolean();
		// The observer blocks each update for up to 2 seconds on the latch, which opens only after
		// the click and the looper run have returned. An update made on the main thread during
		// them would wait out the time and set waitedOut, while one from a worker waits and then
		// goes on.
		part.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				try {
					// compareAndSet from false keeps a timeout once it is recorded: later updates
					// can only set the flag to true, never back to false.
					waitedOut.compareAndSet(false, !clickReturned.await(2, TimeUnit.SECONDS));
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		});
		// More on row 4 opens a dialog whose positive button starts the removal.
		shownRow(list, 4).findViewById(R.id.issue_more_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		clickReturned.countDown();
		// The removal has ended once the directory is gone, which is waited for with the looper
		// drained each round.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !dir.exists();
			}
		});
		assertFalse(waitedOut.get());
	}

	@Test
	public void moreOnADownloadedIssueAsksThenDeletes() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = startStore(activity);
		View cell = bindRow(list, 4);
		Magazine magazine = (Magazine) cell.findViewById(R.id.cover_image).getTag(R.id.magazine_object);
		Issue issue = new Issue(magazine);
		// The progress is set to three times the end page before storing, making this the
		// downloaded issue of the test's name.
		issue.setProgress(magazine.getEndPage() * 3);
		// storeIssue returns the stored instance, and the test follows that one rather than the
		// copy it built.
		issue = StorageManager.getInstance().storeIssue(issue);
		Button more = cell.findViewById(R.id.issue_more_button);
		// The screen's handler is called directly with the bound row's more button.
		activity[0].onIssueButtonClicked(more);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog);
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Deleting clears the progress to 0, while the issue stays in storage under its magazine
		// id.
		assertEquals(0, issue.getProgress());
		assertNotNull(StorageManager.getInstance().getIssue(magazine.getId()));
	}
}
