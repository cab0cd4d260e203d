/*
 * Lists search results in a RecyclerView, one IssueViewHolder per SearchMagazine. The list
 * reference is replaced as a whole by setMagazines or dropped by clear, and the lookup methods
 * scan it by id. Every change notification goes through refresh or refreshItemAt, so a subclass
 * can reroute both, as SearchAdapterImpl does.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter {

	/**
	 * Passed to every bind; it stays null unless a subclass sets it.
	 */
	protected Activity activity;

	private List<SearchMagazine> magazines;


	protected void refreshItemAt(final int position) {
		notifyItemChanged(position);
	}

    protected void refresh() {
        notifyDataSetChanged();
    }

	@Override
	public int getItemCount() {
		return magazines == null ? 0 : magazines.size();
	}


	public void setMagazines(List<SearchMagazine> magazines) {
		// The caller's list is kept by reference, so later edits to it show after the next
		// refresh.
		this.magazines = magazines;
		refresh();
	}

	public IssueViewHolder createHolder(ViewGroup parent, int type) {
		return new IssueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_search_item_new, parent, false));
	}

	public void bindHolder(IssueViewHolder holder, int position) {
        holder.bind(magazines.get(position), activity);
	}

	public void clear() {
		if (magazines != null) {
            magazines = null;
			refresh();
		}
	}

	public void refreshItemById(String id) {
		// Stops at the first matching id; with no match, nothing is notified.
		for (int i = 0; magazines != null && i < magazines.size(); ++i) {
			if (magazines.get(i).getId().equals(id)) {
				refreshItemAt(i);
				break;
			}
		}
	}

	/**
	 * Returns null when no list is set or no id matches.
	 */
	public SearchMagazine findMagazine(String shopID){
		if(magazines != null) {
			for (SearchMagazine m : magazines) {
				if (m.getId().equals(shopID)) {
					return m;
				}
			}
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Every holder comes from createHolder, so this cast holds for every view type.
		bindHolder((IssueViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

}
