/*
 * Holds the magazine list of a grid and binds every cell the same way. Changes that may come from
 * a background thread are posted to the main thread before the list is touched and the view is
 * notified.
 */
package unnamed;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.ArrayList;
import java.util.List;
import org.androidannotations.api.UiThreadExecutor;

/**
 * Magazine cells of a category gallery, drawn by IssueHolder as view type 5 like the store list.
 * Binding the last cell runs the callback that loads the next page. List changes coming from
 * another thread are applied on the main thread.
 */
public class MagazineAdapter extends RecyclerView.Adapter<BaseStoreHolder> {

	private final Activity activity;
	private final Runnable lastItemCallback;
	private final List<Magazine> magazines = new ArrayList<>();

	MagazineAdapter(Activity activity, Runnable lastItemCallback) {
		this.activity = activity;
		this.lastItemCallback = lastItemCallback;
	}

	public void setMagazines(final List<Magazine> list) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Replacing clears the list first, so a null list leaves the grid empty.
				magazines.clear();
				if (list != null) {
					magazines.addAll(list);
				}
				notifyDataSetChanged();
			}
		});
	}

	public void addMagazines(final List<Magazine> list) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (list != null) {
					// Appends after the current items; a null list only redraws.
					magazines.addAll(list);
				}
				notifyDataSetChanged();
			}
		});
	}

	public Magazine findMagazine(String id) {
		for (Magazine m : magazines) {
			if (m.getId() != null && m.getId().equals(id)) {
				return m;
			}
		}
		return null;
	}

	public void notifyMagazineChanged(final String id) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Every position holding the id is redrawn, so duplicates are all updated.
				for (int i = 0; i < magazines.size(); ++i) {
					if (magazines.get(i).getId() != null && magazines.get(i).getId().equals(id)) {
						notifyItemChanged(i);
					}
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return magazines.size();
	}

	@Override
	public int getItemViewType(int position) {
		return 5;
	}

	@Override
	public BaseStoreHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new IssueHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_issue, parent, false));
	}

	@Override
	public void onBindViewHolder(BaseStoreHolder holder, int position) {
		// A failing bind is logged so that one bad cell does not stop the list, and the last-item
		// check below still runs.
		try {
			holder.bind(magazines.get(position), activity);
		} catch (Exception e) {
			Logger.logVerbose(e);
		}
		// Fires each time the last position is bound, including rebinds after scrolling back, so
		// the callback may run more than once per page.
		if (lastItemCallback != null && position == getItemCount() - 1) {
			lastItemCallback.run();
		}
	}

	private static void runOnMainThread(Runnable task) {
		// On the main thread the change runs in place and takes effect at once; from any other
		// thread it is posted with no delay.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			task.run();
		} else {
			UiThreadExecutor.runTask("", task, 0L);
		}
	}
}
