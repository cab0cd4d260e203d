package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.wl.bmwmotorrad.R;

/**
 * The issue's table of contents: its articles by section, with the header of the top row's section
 * pinned above the list. A tap on an article closes the contents and jumps to its page.
 */
public class TocFragment extends Fragment {

    static final String ISSUE_ID_ARG = "issueId";

    private String issueId;
    private TocAdapter adapter;
    private FrameLayout pinnedHeader;
    private View headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            issueId = getArguments().getString(ISSUE_ID_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_toc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = (ListView) view.findViewById(R.id.toc_list);
        pinnedHeader = (FrameLayout) view.findViewById(R.id.toc_pinned_header);

        adapter = DefaultTocAdapter.create(getContext()).loadIssue(StorageManager.getInstance().getIssue(issueId));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                XFormArticle article = (XFormArticle) adapter.getItem(position);
                if (article != null) {
                    ((ReaderActivity) getActivity()).showGallery(article.getPage());
                }
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                pinHeader(firstVisibleItem);
            }
        });
        pinHeader(0);
    }

    private void pinHeader(int position) {
        if (pinnedHeader == null || adapter == null || position >= adapter.getCount()) {
            return;
        }
        View header = adapter.getHeaderView(position, headerView, pinnedHeader);
        if (header != headerView) {
            pinnedHeader.removeAllViews();
            pinnedHeader.addView(header);
            headerView = header;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pinnedHeader = null;
        headerView = null;
    }
}
