/*
 * Looks up the title and page text views of one row once, in the constructor. bind then fills them
 * from one search hit each time the row is reused.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineResult;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.Locale;

/**
 * One in-magazine search hit: its title and page. The row carries its result as tag for the click
 * handler.
 */
public class SearchResultHolder extends RecyclerView.ViewHolder {

    private final TextView title;
    private final TextView page;

    public SearchResultHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.search_result_title);
        page = (TextView) itemView.findViewById(R.id.search_result_page);
    }

    public void bind(Context context, Issue issue, SearchInMagazineResult result) {
        // The row's tag is replaced on every bind, so a reused row always hands the click handler
        // its current result.
        itemView.setTag(result);
        title.setText(result.getTitle());
        // Locale.UK fixes the formatting regardless of device settings. If the page string were
        // "Page" and the hit were on page 12, the text would read "Page 12".
        page.setText(String.format(Locale.UK, "%s %s", context.getString(R.string.page), result.getPage()));
    }
}
