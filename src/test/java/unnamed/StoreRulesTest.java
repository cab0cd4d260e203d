package unnamed;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;

import com.valnomex.whitelabel.main.MainActivity_;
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

	private static String category(String id, int count) {
		StringBuilder json = new StringBuilder("{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"magazines\":[");
		for (int i = 0; i < count; i++) {
			json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(id).append(i).append("\"}");
		}
		return json.append("]}").toString();
	}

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
		assertEquals("45555", rowsFor("{\"categories\":[" + category("a", 4) + "]}"));
	}

	@Test
	public void severalCategoriesShowOneRowEachAndMoreOnlyWhenItOverflows() throws Exception {
		// rows_per_store_category is 1 in the stand-in settings, so 2 columns show 2 issues at most
		assertEquals("2355455", rowsFor("{\"buttons\":{},\"categories\":[" + category("a", 3) + "," + category("b", 2) + "]}"));
	}

	@Test
	public void listsGivenNoMagazinesAddAndRefreshNothing() throws Exception {
		StoreAdapter store = adapterFor("{\"categories\":[" + category("a", 3) + "," + category("b", 2) + "]}");
		store.addMagazines(null);
		assertEquals("355455", StoreJobsTest.rowTypes(store));
		SearchAdapterImpl.create(org.robolectric.RuntimeEnvironment.getApplication()).refreshItemById("1001");
	}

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

		View priced = cell(list, (Magazine) AppUtils.fromJson("{\"id\":\"1002\",\"price\":\"€ 4,99\",\"end_page\":3}", Magazine.class));
		assertEquals(View.VISIBLE, priced.findViewById(R.id.issue_purchase_button).getVisibility());
		assertEquals("€ 4,99", ((Button) priced.findViewById(R.id.issue_purchase_button)).getText().toString());
		assertEquals(View.GONE, priced.findViewById(R.id.owned_issue_buttons).getVisibility());

		Magazine owned = (Magazine) AppUtils.fromJson("{\"id\":\"9001\",\"unlocked\":true,\"end_page\":4}", Magazine.class);
		RecyclerView.Adapter adapter = list.getAdapter();
		IssueHolder holder = (IssueHolder) adapter.onCreateViewHolder(list, 5);
		holder.bind(owned, activity[0]);
		assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.owned_issue_buttons).getVisibility());
		assertEquals(View.GONE, holder.itemView.findViewById(R.id.issue_purchase_button).getVisibility());

		Button more = holder.itemView.findViewById(R.id.issue_more_button);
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
	public void subscribeListsEachSubscriptionThenCancel() throws Exception {
		MainActivity_[] activity = new MainActivity_[1];
		RecyclerView list = StoreJobsTest.startStore(activity);
		ViewGroup buttons = (ViewGroup) StoreJobsTest.bindRow(list, 2);
		buttons.getChildAt(0).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals("6 issues for € 24,99", items.getItem(0).toString());
		assertEquals("Cancel", items.getItem(1).toString());
	}
}
