package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * A list adapter whose rows belong to sections: rows with the same header id share one header
 * view (the two methods of the stickylistheaders library's StickyListHeadersAdapter).
 */
public interface HeaderAdapter {

    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
