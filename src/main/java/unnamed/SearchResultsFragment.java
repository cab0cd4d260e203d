/*
 * Lists in-magazine search results for one issue in a RecyclerView and opens the tapped result
 * through the hosting ReaderActivity, as an article or as a page.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineResult;
import com.valnomex.whitelabel.reader.ReaderActivity;

public class SearchResultsFragment extends Fragment {

    protected RecyclerView resultsView;

    protected String issueId;
    private SearchResultsAdapter resultsAdapter;
    protected SearchInMagazineModel searchModel;

    /**
     * Articles open by id, everything else by its page string parsed as an int.
     */
    private void handleResult(SearchInMagazineResult result) {
        if (result != null) {
            if (result.isArticle()) {
                openArticle(result.getArticleId());
            } else {
                openPage(Integer.parseInt(result.getPage()));
            }
        }
    }

    /**
     * resultsView must already be bound when this runs.
     */
    protected void loadResults() {
        showIssue(StorageManager.getInstance().getIssue(this.issueId));

        resultsView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void openArticle(String articleId) {
        ((ReaderActivity)getActivity()).showArticle(articleId);
    }

    public void setSearch(String issueId, SearchInMagazineModel searchModel) {
        this.issueId = issueId;
        this.searchModel = searchModel;

        showIssue(StorageManager.getInstance().getIssue(this.issueId));
    }

    /**
     * Reuses a single adapter across calls and only attaches it once resultsView exists; a null
     * issue is logged and passes null to openArticle.
     */
    protected void showIssue(Issue issue) {
        if (issue == null) {
            Logger.logError(SearchResultsFragment.class.getSimpleName(), "Issue == null");
            openArticle(null);
        } else {
            if (resultsAdapter == null) {
                resultsAdapter = new SearchResultsAdapter(getContext()) {
                    @Override
                    public void onClick(View view) {
                        handleResult((SearchInMagazineResult) view.getTag());
                    }
                };
            }
            resultsAdapter.loadResults(issue, searchModel);
            if(resultsView != null) {
                resultsView.setAdapter(resultsAdapter);
            }
        }
    }

    /**
     * Closing passes null to openArticle, the same call made when the issue is missing.
     */
    public void dismiss() {
        openArticle(null);
    }

    public void openPage(int page) {
        ((ReaderActivity)getActivity()).showPage(page);
    }

}
