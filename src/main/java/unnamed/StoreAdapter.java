/*
 * Flattens a StoreObject into one list of mixed rows and maps each row's class to a view type
 * whose holder binds it. Panels come first, then headers, buttons, and each category followed by
 * its magazines. rebuildItems fills the list and then runs its callback, which setStore and
 * setColumns use to refresh. Columns must be set before a rebuild, because they drive both the
 * per-category limit and the choice of more button. addMagazines appends more magazines when there
 * are several categories. The last-item callback fires whenever the final row is bound.
 */
package unnamed;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Buttons;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Headers;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.Panel;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for loading store items in the {@link RecyclerView}.
 */
public class StoreAdapter extends RecyclerView.Adapter {

	/**
	 * Passed to each holder's bind; set by subclasses.
	 */
	protected Activity activity;
	/**
	 * Actual number of columns.
	 */
	private int columns;
	/**
	 * Each element's class picks its view type in getItemViewType, and the holder receives the
	 * element unchanged. Null until the first rebuild or clear.
	 */
	private ArrayList<Object> items;
	/**
	 * Runs every time the final row is bound, so it can run again when that row is rebound.
	 */
	private Runnable lastItemCallback;
	/**
	 * Set by rebuildItems. While true, addMagazines does nothing and category rows never get the
	 * more button.
	 */
	private boolean singleCategory = false;
	/**
	 * Last non-null store given; setStoreWithColumns ignores null, so only clear drops it.
	 */
	private StoreObject store;

	protected StoreAdapter() {
	}

	/**
	 * Returns this for chaining.
	 */
	public StoreAdapter setLastItemCallback(Runnable lastItemCallback) {
		this.lastItemCallback = lastItemCallback;
		return this;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((BaseStoreHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	/**
	 * Types 3 and 4 share the category layout and differ only in the more button. Type -1, and any
	 * other unknown type, gets an EmptyHolder on a bare View, which hides itself when bound.
	 */
	public BaseStoreHolder createHolder(ViewGroup parent, int type) {
		BaseStoreHolder holder = null;
		switch (type) {
		case 0:
			holder = new BannerHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_banner,
					parent,
					false));
			break;
		case 1:
			holder = new LabelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_label,
					parent,
					false));
			break;
		case 2:
			holder = new ButtonsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_button_container,
					parent,
					false));
			break;
		case 3:
			holder = new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_category,
					parent,
					false),
					true);
			break;
		case 4:
			holder = new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_category,
					parent,
					false),
					false);
			break;
		case 5:
			holder = new IssueHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_issue,
					parent,
					false));
			break;
		case 6:
			holder = new PanelHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_panel,
					parent,
					false));
			break;
		default:
			holder = new EmptyHolder(new View(parent.getContext()));
		}
		return holder;
	}

	public void clear() {
		store = null;
		// Leaves an empty, non-null list, so addMagazines and getItemViewType still have a list to
		// use.
		items = new ArrayList<>();
		refresh();
	}

	public void setColumns(int columns) {
		this.columns = columns;
		// Without a store, the rebuild only empties the list and skips the callback, so no refresh
		// follows.
		rebuildItems(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	public void setStore(StoreObject store) {
		setStoreWithColumns(store, null);
	}

	/**
	 * A null columns keeps the current value. A null store rebuilds nothing and does not refresh,
	 * although a non-null columns is still stored.
	 */
	public void setStoreWithColumns(StoreObject store, Integer columns) {
		if (columns != null) {
			this.columns = columns;
		}
		if (store != null) {
			this.store = store;
			rebuildItems(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	public void addMagazines(List<Magazine> magazines) {
		// Appends after the current rows with no per-category limit. It is ignored for a single
		// category, whose magazines are all listed already, and it needs a non-null list.
		if (magazines != null && !singleCategory) {
			items.addAll(magazines);
			refresh();
		}
	}

    /**
	 * Hook for binding the data to the holders implemented using the data element.
	 *
	 * @param holder
	 * The holder.
	 * @param position
	 * The position in the underlying collection.
	 */
	public void bindHolder(BaseStoreHolder holder, int position) {
		// A holder that throws is logged and skipped, so one bad row does not stop binding; the
		// last-item check still runs.
		try {
			holder.bind(items.get(position), activity);
		} catch (Exception e) {
			Logger.logVerbose(e);
		}

		// E.g. with 12 rows, binding position 11 runs the callback.
		if (lastItemCallback != null && position == getItemCount() - 1) {
			lastItemCallback.run();
		}
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * Creates the underlying collection from the store data.
	 *
	 * @param callback
	 * Callback to be executed after the collection has been built.
	 */
	protected void rebuildItems(final Runnable callback) {
		// The list order set here, panels, headers, buttons, then categories, is the order of the
		// rows.
		items = new ArrayList<Object>();
		if (store != null) {
			List<Panel> panels = store.getPanels();
			if (panels != null && !panels.isEmpty()) {
				items.addAll(panels);
			}
			Headers headers = store.getHeaders();
			if (headers != null) {
				items.add(headers);
			}
			if (store.hasButtons()) {
				items.add(store.getButtons());
			}

			List<Category> cats = store.getCategories();
			if (cats != null && !cats.isEmpty()) {
				// a single category shows all of its magazines, otherwise each category is limited to a number of rows
				if (cats.size() == 1) {
					singleCategory = true;
					Category c = cats.get(0);
					items.add(c);
					for (Magazine magazine : c.getMagazines()) {
						items.add(magazine);
					}
				} else {
					singleCategory = false;
					// Rows per category come from settings, at least 1.
					int max = Math.max(SettingsManager.getInstance().getSettings(true).getRowsPerStoreCategory(), 1);
					for (Category c : cats) {
						// E.g. 3 columns and 2 rows allow 6 magazines: a category of 10 shows 6,
						// one of 4 shows all 4.
						int toAdd = visibleMagazineCount(c, max);
						items.add(c);
						for (int i = 0; i < toAdd; ++i) {
							items.add(c.getMagazines().get(i));
						}
					}
				}
			}
			if (callback != null) {
				callback.run();
			}
		}
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = -1;
		// A position past the end, or a failed lookup, returns -1, which createHolder turns into
		// an EmptyHolder.
		if (position >= items.size()) {
			return viewType;
		}
		Object o;
		try {
			o = items.get(position);
		} catch (Exception e) {
			return viewType;
		}
		if (o instanceof Panel) {
			viewType = 6;
		} else if (o instanceof Headers) {
			viewType = 0;
		} else if (o instanceof String) {
			viewType = 1;
		} else if (o instanceof Buttons) {
			viewType = 2;
		} else if (o instanceof Category) {
			// The more button needs more magazines than one row of columns and several categories.
			// E.g. with 4 columns, 5 magazines give type 3 and 4 give type 4.
			if (hasMoreMagazines((Category) o) && !singleCategory) {
				viewType = 3;
			} else {
				viewType = 4;
			}
		} else if (o instanceof Magazine) {
			viewType = 5;
		}
		return viewType;
	}

	private boolean hasMoreMagazines(Category category) {
		// Compares against one row only, not columns * rows as visibleMagazineCount does.
		return category.getMagazines().size() > columns;
	}

	private int visibleMagazineCount(Category category, int maxRows) {
		return Math.min(category.getMagazines().size(), columns * maxRows);
	}

}
