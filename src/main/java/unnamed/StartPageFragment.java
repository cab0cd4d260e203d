package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.wl.bmwmotorrad.R;

/**
 * A web page over the reader: a link hotspot, a video no app can open, or the start page
 * (startPage). Its back button pops it (ReaderActivity.onFragmentBack).
 */
public class StartPageFragment extends Fragment {

    static final String URL_ARG = "url";
    static final String START_PAGE_ARG = "startPage";

    private String url;
    private boolean startPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(URL_ARG);
            startPage = getArguments().getBoolean(START_PAGE_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = (WebView) view.findViewById(R.id.start_page_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
