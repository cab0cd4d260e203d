package unnamed;

import android.view.View;
import android.view.ViewGroup;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * A list adapter whose rows belong to sections: rows with the same header id share one header
 * view, which the stickylistheaders library's StickyListHeadersListView shows above them.
 */
public interface HeaderAdapter extends StickyListHeadersAdapter {

    long getHeaderId(int position);

    View getHeaderView(int position, View convertView, ViewGroup parent);
}
