/*
 * Runs Robolectric tests against the store screen, borrowing StoreJobsTest's application class,
 * mock server and helpers. The server starts once for the class, and its base URL goes into
 * AppConfig before every test, so each adapter and activity made in a test fetches from it.
 * Adapter tests parse store JSON into a StoreObject, lay it out in two columns, wait for rows and
 * compare StoreJobsTest.rowTypes' string. Activity tests start MainActivity_ through
 * StoreJobsTest.startStore and check cell views, the observer counts of stored issues and the
 * subscription dialog.
 */
package unnamed;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.wl.bmwmotorrad.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the store jobs: row order, issue cell state, the subscription list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StoreJobsTest.App.class)
public class StoreRulesTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StoreJobsTest.startServer();
	}

	@AfterClass
	public static void stopServer() {
		StoreJobsTest.stopServer();
	}

	@Before
	public void setUp() {
		AppConfig.setBaseUrl(StoreJobsTest.server.getBaseUrl());
	}

	/**
	 * Builds one category whose name equals its id and whose magazine ids are the id plus an
	 * index, e.g. category("a", 2) gives
	 * {"id":"a","name":"a","magazines":[{"id":"a0"},{"id":"a1"}]}, so differently named categories
	 * never share magazine ids.
	 */
	private static String category(String id, int count) {
		StringBuilder json = new StringBuilder("{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"magazines\":[");
		for (int i = 0; i < count; i++) {
			// The comma goes before every element except the first, so a count of 0 leaves an
			// empty magazines array.
			json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(id).append(i).append("\"}");
		}
		return json.append("]}").toString();
	}

	/**
	 * Parses with the app's own JSON parser and lays the store out in two columns, then blocks
	 * until the adapter has at least one row, because callers read the rows right away; a store
	 * that yields no rows never satisfies the wait.
	 */
	private static StoreAdapter adapterFor(String storeJson) throws Exception {
		StoreObject store = (StoreObject) AppUtils.fromJson(storeJson, StoreObject.class);
		final StoreAdapter adapter = StoreAdapterImpl.create(org.robolectric.RuntimeEnvironment.getApplication());
		adapter.setStoreWithColumns(store, 2);
		StoreJobsTest.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.getItemCount() > 0;
			}
		});
		return adapter;
	}

	private static String rowsFor(String storeJson) throws Exception {
		return StoreJobsTest.rowTypes(adapterFor(storeJson));
	}

	@Test
	public void singleCategoryListsAllIssuesWithoutMoreButton() throws Exception {
		// One category of four issues gives a 4 followed by one 5 per issue, with no further entry
		// for a more button.
		assertEquals("45555", rowsFor("{\"categories\":[" + category("a", 4) + "]}"));
	}

	/**
	 * The expected string is the 355455 of listsGivenNoMagazinesAddAndRefreshNothing, whose JSON
	 * has the same categories but no buttons key, with one leading 2 that this JSON's buttons key
	 * adds.
	 */
	@Test
	public void severalCategoriesShowOneRowEachAndMoreOnlyWhenItOverflows() throws Exception {
		// rows_per_store_category is 1 in the stand-in settings, so 2 columns show 2 issues at most
		assertEquals("2355455", rowsFor("{\"buttons\":{},\"categories\":[" + category("a", 3) + "," + category("b", 2) + "]}"));
	}

	@Test
	public void listsGivenNoMagazinesAddAndRefreshNothing() throws Exception {
		StoreAdapter store = adapterFor("{\"categories\":[" + category("a", 3) + "," + category("b", 2) + "]}");
		// Adding null must leave the laid-out rows untouched: the string stays the 355455 these
		// categories give.
		store.addMagazines(null);
		assertEquals("355455", StoreJobsTest.rowTypes(store));
		// There is no assertion; the test passes as long as refreshing an id on a newly created
		// search adapter does not throw.
		SearchAdapterImpl.create(org.robolectric.RuntimeEnvironment.getApplication()).refreshItemById("1001");
	}

	/**
	 * Makes a cell through the list's own adapter with view type 5, the type the issue rows show
	 * in the row strings, and binds it with the list's context, which has to be an Activity
	 * because of the cast.
	 */
	private static View cell(RecyclerView list, Magazine magazine) {
		RecyclerView.Adapter adapter = list.getAdapter();
		IssueHolder holder = (IssueHolder) adapter.onCreateViewHolder(list, 5);
		holder.bind(magazine, (android.app.Activity) list.getContext());
		return holder.itemView;
	}

	@Test
	public void issueCellShowsPriceOrReadAndMoreByOwnershipAndProgress() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = StoreJobsTest.startStore(activity);

		// This magazine carries a price and no unlocked flag, so the cell shows the purchase
		// button with the price as its text and hides the owned buttons.
		View priced = cell(list, (Magazine) AppUtils.fromJson("{\"id\":\"1002\",\"price\":\"€ 4,99\",\"end_page\":3}", Magazine.class));
		assertEquals(View.VISIBLE, priced.findViewById(R.id.issue_purchase_button).getVisibility());
		assertEquals("€ 4,99", ((Button) priced.findViewById(R.id.issue_purchase_button)).getText().toString());
		assertEquals(View.GONE, priced.findViewById(R.id.owned_issue_buttons).getVisibility());

		// Unlocked true swaps the two: the owned buttons show and the purchase button is gone.
		Magazine owned = (Magazine) AppUtils.fromJson("{\"id\":\"9001\",\"unlocked\":true,\"end_page\":4}", Magazine.class);
		RecyclerView.Adapter adapter = list.getAdapter();
		IssueHolder holder = (IssueHolder) adapter.onCreateViewHolder(list, 5);
		holder.bind(owned, activity[0]);
		assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.owned_issue_buttons).getVisibility());
		assertEquals(View.GONE, holder.itemView.findViewById(R.id.issue_purchase_button).getVisibility());

		Button more = holder.itemView.findViewById(R.id.issue_more_button);
		// Traced through updateProgress: with no progress set the more button reads Download,
		// progress 5 gives More and progress 12 gives the remove label, so the label follows the
		// issue's progress.
		Issue issue = new Issue(owned);
		holder.updateProgress(issue);
		assertEquals("Download", more.getText().toString());
		issue.setProgress(5);
		holder.updateProgress(issue);
		assertEquals("More", more.getText().toString());
		issue.setProgress(12);
		holder.updateProgress(issue);
		// the settings' remove_magazine_button_label
		assertEquals("Remove", more.getText().toString());
	}

	@Test
	public void rowReboundBeforeItsIssueAnswersObservesOnlyTheNewMagazine() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = StoreJobsTest.startStore(activity);
		RecyclerView results = activity[0].findViewById(R.id.search_recycler_view);
		// 8101 is stored first, so its Issue object exists and can be locked below; 8102 and 8103
		// are read later through getIssue, which the wait lets be null until they appear.
		Issue first = StorageManager.getInstance().storeIssue(new Issue((Magazine) AppUtils.fromJson("{\"id\":\"8101\"}", Magazine.class)));
		IssueHolder cell = (IssueHolder) list.getAdapter().onCreateViewHolder(list, 5);
		IssueViewHolder row = (IssueViewHolder) results.getAdapter().onCreateViewHolder(results, 0);
		// holding the first issue's lock keeps its answers back until both rows show another magazine,
		// as a fast scroll outruns them
		synchronized (first) {
			cell.bind(AppUtils.fromJson("{\"id\":\"8101\"}", Magazine.class), activity[0]);
			cell.bind(AppUtils.fromJson("{\"id\":\"8102\"}", Magazine.class), activity[0]);
			row.bind((SearchMagazine) AppUtils.fromJson("{\"id\":\"8101\"}", SearchMagazine.class), activity[0]);
			row.bind((SearchMagazine) AppUtils.fromJson("{\"id\":\"8103\"}", SearchMagazine.class), activity[0]);
		}
		// the late answers come in at once; an absence can only be read after a pause
		Thread.sleep(200);
		// Ends once each newer issue has exactly one observer, the cell or row that now shows it.
		StoreJobsTest.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Issue second = StorageManager.getInstance().getIssue("8102"), third = StorageManager.getInstance().getIssue("8103");
				return second != null && second.countObservers() == 1 && third != null && third.countObservers() == 1;
			}
		});
		// The count for 8101 is read only after the activity is torn down, and it must be zero, so
		// no stale registration from the first binds may survive.
		StoreJobsTest.started.pause().stop().destroy();
		assertEquals(0, first.countObservers());
	}

	@Test
	public void closingTheStoreLetsGoOfTheIssuesItsRowsShow() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = StoreJobsTest.startStore(activity);
		// 2002, the second technology issue, is a store cell and the only hit for "networks"
		final Button cellMore = StoreJobsTest.shownRow(list, 8).findViewById(R.id.issue_more_button);
		EditText field = activity[0].findViewById(R.id.search_edit_text);
		field.setText("networks");
		// Sends the search action to the field, as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		final RecyclerView results = activity[0].findViewById(R.id.search_recycler_view);
		StoreJobsTest.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return results.getAdapter().getItemCount() > 0;
			}
		});
		final Button rowMore = StoreJobsTest.shownRow(results, 0).findViewById(R.id.issue_more_button);
		// each row has taken up the issue once it shows the idle issue's Download
		StoreJobsTest.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Download".equals(cellMore.getText().toString()) && "Download".equals(rowMore.getText().toString());
			}
		});
		Issue issue = StorageManager.getInstance().getIssue("2002");
		// The count is measured relative to its value here, since other holders may observe 2002
		// too; closing the activity must drop exactly two, the store cell and the search row.
		int observers = issue.countObservers();
		StoreJobsTest.started.pause().stop().destroy();
		assertEquals(observers - 2, issue.countObservers());
	}

	@Test
	public void subscribeListsEachSubscriptionThenCancel() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = StoreJobsTest.startStore(activity);
		// Clicking the first child of row 2 must open the subscription dialog.
		ViewGroup buttons = (ViewGroup) StoreJobsTest.bindRow(list, 2);
		buttons.getChildAt(0).performClick();
		// Idles the main looper so anything the click queued on the main thread has run and the
		// dialog exists before getLatestDialog reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
		// One entry per subscription the server offers, then Cancel as the last item.
		assertEquals(2, items.getCount());
		assertEquals("6 issues for € 24,99", items.getItem(0).toString());
		assertEquals("Cancel", items.getItem(1).toString());
	}
}
