/*
 * Wires the search box and results list in onCreateView. The keyboard's search action trims the
 * text and calls search. search hides any old message, clears the list for empty input, or else
 * calls fetchSearch with a limit of 50. The callback is moved to the main thread, and showResult
 * fills the adapter or shows a message. The fragment also observes UnlockManager from onCreateView
 * until onDestroyView, so it can flag unlocked issues among the current results.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.Observable;
import java.util.Observer;
import org.androidannotations.api.UiThreadExecutor;

/**
 * Page 1: keyword search through magazine/search. Results go to SearchAdapterImpl; a failure
 * shows the server's message, or no_internet_connection without one.
 */
public class SearchFragment extends MainPageFragment implements Observer {

	/**
	 * Passed to fetchSearch as the most results to ask for.
	 */
	private static final int SEARCH_LIMIT = 50;

	private EditText searchText;
	private TextView messageView;
	private SearchAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		searchText = (EditText) view.findViewById(R.id.search_edit_text);
		messageView = (TextView) view.findViewById(R.id.search_message);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.search_recycler_view);
		adapter = SearchAdapterImpl.create(getActivity());
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(adapter);
		// Consumes only IME_ACTION_SEARCH. Other actions return false so the default editor
		// handling still runs.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(v.getText().toString().trim());
					return true;
				}
				return false;
			}
		});
		// Paired with deleteObserver in onDestroyView. java.util.Observable ignores an observer
		// that is already registered.
		UnlockManager.getInstance().addObserver(this);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		UnlockManager.getInstance().deleteObserver(this);
	}

	public void search(String keyword) {
		// Hides the message from an earlier search before each new one.
		messageView.setVisibility(View.GONE);
		// Input that was only whitespace is empty after the trim in the listener, so it clears the
		// results without a request.
		if (TextUtils.isEmpty(keyword)) {
			adapter.clear();
			return;
		}
		// The callback may run off the main thread, so the result is handed to the UI thread
		// before any view is touched.
		ServerApi.fetchSearch(new ResultCallback<SearchResponse>() {
			@Override
			public void onResult(final SearchResponse response) {
				UiThreadExecutor.runTask("", new Runnable() {
					@Override
					public void run() {
						showResult(response);
					}
				}, 0L);
			}
		}, keyword, SEARCH_LIMIT);
	}

	private void showResult(SearchResponse response) {
		// Skips a null response and a fragment whose views were never created.
		if (response == null || messageView == null) {
			return;
		}
		// On success the adapter's list is replaced with the returned magazines.
		if (response.isSuccess()) {
			adapter.setMagazines(response.getMagazines());
		} else {
			adapter.clear();
			String message = response.getMessage();
			messageView.setText(TextUtils.isEmpty(message) ? getString(R.string.no_internet_connection) : message);
			messageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// An unlocked issue is marked on its result row, as the gallery does.
		if (data instanceof UnlockResult && adapter != null) {
			UnlockResult result = (UnlockResult) data;
			UnlockResult.UnlockResultType type = result.getType();
			// Only these four result types count as an unlocked issue. Every other type is
			// ignored.
			boolean issueUnlocked = type == UnlockResult.UnlockResultType.PendingIssueUnlocked
					|| type == UnlockResult.UnlockResultType.FreeIssueUnlocked
					|| type == UnlockResult.UnlockResultType.PayedIssueUnlocked
					|| type == UnlockResult.UnlockResultType.IssueAlreadyUnlocked;
			if (issueUnlocked && result.getMagazine() != null) {
				// Looks the issue up by id among the current results. An issue that is not listed
				// gives null and nothing changes.
				SearchMagazine magazine = adapter.findMagazine(result.getMagazine().getId());
				if (magazine != null) {
					// Updates the held item and then redraws only its row.
					magazine.setUnlocked(true);
					adapter.refreshItemById(magazine.getId());
				}
			}
		}
	}
}
