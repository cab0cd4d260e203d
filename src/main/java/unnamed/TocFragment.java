package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.wl.bmwmotorrad.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The issue's table of contents: its articles by section, each section under its header, the top
 * row's header kept at the top of the list. A tap on an article closes the contents and jumps to
 * its page.
 */
public class TocFragment extends Fragment {

    static final String ISSUE_ID_ARG = "issueId";

    private String issueId;
    private TocAdapter adapter;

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
        StickyListHeadersListView list = (StickyListHeadersListView) view.findViewById(R.id.toc_list);

        adapter = DefaultTocAdapter.create(getContext()).loadIssue(StorageManager.getInstance().getIssue(issueId));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                XFormArticle article = (XFormArticle) adapter.getItem(position);
                if (article != null) {
                    ((ReaderActivity) getActivity()).closeTocAndGoToPage(article.getPage());
                }
            }
        });
    }
}
