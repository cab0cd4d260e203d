/*
 * Lists search hits within an issue in a RecyclerView. loadResults runs on a background thread and
 * groups title and text matches by numeric page. It flattens them in ascending page order and
 * hands the list to notifyDataSetChangedSafely, which swaps it in on the main thread. Each row is
 * bound by a SearchResultHolder with the stored issue. The adapter is set as the click listener of
 * every row, and a concrete subclass supplies onClick.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineResult;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.ArrayList;
import java.util.List;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public abstract class SearchResultsAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private Context context;
    private Issue issue;
    /**
     * Stays null until the first load, and getItemCount reports 0 until then.
     */
    private List<SearchInMagazineResult> results;

    public SearchResultsAdapter(Context context) {
        this.context = context;
    }

    public SearchResultHolder createHolder(ViewGroup parent, int viewType) {
        return new SearchResultHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_inmagazine_search_item, parent, false));
    }

    /**
     * The shown results are replaced and notifyDataSetChanged called only on the main thread.
     * From any other thread both are posted through UiThreadExecutor with no delay.
     */
    protected void notifyDataSetChangedSafely(final List<SearchInMagazineResult> shown) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            results = shown;
            notifyDataSetChanged();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    results = shown;
                    notifyDataSetChanged();
                }
            }, 0L);
        }
    }

    public void bindHolder(SearchResultHolder holder, int position) {
        try {
            // A bad position or a missing list is caught and logged, and the row keeps whatever it
            // showed before.
            SearchInMagazineResult result = results.get(position);
            holder.bind(context, issue, result);
            // The adapter itself listens to every row, so onClick has to tell rows apart from the
            // view it receives.
            holder.itemView.setOnClickListener(this);
        }
        catch (Exception e) {
            Logger.logVerbose(e);
        }
    }

    public void loadResults(final Issue issue, final SearchInMagazineModel model) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The issue is set on the background thread, ahead of the main-thread swap of
                    // results.
                    SearchResultsAdapter.this.issue = issue;

                    // A null model clears the list, but only if results were ever shown.
                    if (model == null) {
                        if (results != null) {
                            notifyDataSetChangedSafely(new ArrayList<SearchInMagazineResult>());
                        }
                    } else {
                        List<SearchInMagazineResult> found = new ArrayList<>();
                        SparseArray<List<SearchInMagazineResult>> items = new SparseArray<>();

                        for (SearchInMagazineResult result : model.getTitleMatches()) {
                            try {
                                // A page that is not numeric is logged and its result dropped.
                                int page = Integer.parseInt(result.getPage());
                                List<SearchInMagazineResult> pageResults = items.get(page);
                                if (pageResults == null) {
                                    pageResults = new ArrayList<>();
                                }

                                pageResults.add(result);
                                // The put is needed for a newly created list. For an existing list
                                // it stores the same list again.
                                items.put(page, pageResults);
                            } catch (NumberFormatException e) {
                                Logger.logDebug(e);
                            }
                        }

                        // Runs after the title loop, so within one page title matches come before
                        // text matches.
                        for (SearchInMagazineResult result : model.getTextMatches()) {
                            try {
                                int page = Integer.parseInt(result.getPage());
                                List<SearchInMagazineResult> pageResults = items.get(page);
                                if (pageResults == null) {
                                    pageResults = new ArrayList<>();
                                }

                                pageResults.add(result);
                                items.put(page, pageResults);
                            } catch (NumberFormatException e) {
                                Logger.logDebug(e);
                            }
                        }

                        // SparseArray keeps its keys sorted. Pages "12", "3" and "12" therefore
                        // come out as page 3 first, then both page-12 hits.
                        for (int i = 0; i < items.size(); i++) {
                            found.addAll(items.valueAt(i));
                        }
                        notifyDataSetChangedSafely(found);
                    }
                }
                catch (Throwable e) {
                    // Any failure goes to the default uncaught-exception handler rather than
                    // ending quietly inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return results == null ? 0 : results.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder(((SearchResultHolder) holder), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createHolder(parent, viewType);
    }
}
