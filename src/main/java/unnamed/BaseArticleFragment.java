/*
 * Shows one article in a web view, with an optional image gallery above it. loadArticle parses the
 * JSON into an XFormArticle and keeps the template. setup then lays out the gallery and loads the
 * template with %article% replaced by the article description. A subclass must assign the view
 * fields and call loadArticle before setup. While the web view scrolls, the scroll delta goes to
 * the ArticlePagerFragment listener and the web view's top margin shrinks so that it slides over
 * the gallery. Zoom travels both ways: page script reports changes through ZoomBridge, and
 * updateZoom pushes a scale into the page's ZoomManager.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.views.indicator.CirclePageIndicator;
import com.valnomex.wl.bmwmotorrad.R;

public class BaseArticleFragment extends Fragment implements ObservableScrollViewCallbacks {
    protected ObservableWebView webView;
    protected LinearLayout galleryHolder;
    protected ViewPager galleryPager;
    protected CirclePageIndicator galleryIndicator;

    private XFormArticle article;
    private String template;
    /**
     * Stays null until the first scroll event, which marks that there is no previous position yet
     * to diff against.
     */
    private Integer lastScrollY;
    /**
     * Stays 0 when the article has no images. The gallery is then hidden, and onScrollChanged
     * never moves the margin.
     */
    private int galleryHeight;
    private ArticlePagerFragment scrollListener;
    /**
     * Kept from setup so that margin changes go to the same params object that requestLayout lays
     * out.
     */
    private RelativeLayout.LayoutParams webViewParams;

    private void setupWebView()
    {
        WebSettings settings = webView.getSettings();
        // Script is required for the ZoomManager calls in updateZoom and for the JSInterface
        // bridge.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        webView.setScrollViewCallbacks(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Loads that hit any certificate error are canceled instead of continuing.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Activity activity = getActivity();
                // mailto links become an email intent only while an activity is attached. Every
                // other link goes to ACTION_VIEW.
                if (activity != null && url.startsWith("mailto:")) {
                    MailTo mailTo = MailTo.parse(url);
                    Intent i = AppUtils.createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                    activity.startActivity(i);
                } else {
                    if (Uri.parse(url).getScheme() == null) {
                        url = "http://" + url;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                // Returning true means the web view itself never navigates to a clicked link.
                return true;
            }
        });

        // Page script reaches zoomHasBeenUpdated through the name JSInterface.
        webView.addJavascriptInterface(new ZoomBridge(), "JSInterface");
        // String.replace substitutes every %article% in the template, and the page resolves
        // relative URLs against article.getWebView().
        webView.loadDataWithBaseURL(article.getWebView(), template.replace("%article%", article.getDescription()),
                "text/html", "UTF-8", "");
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    protected void setup() {
        // The cast requires the web view to sit inside a RelativeLayout.
        webViewParams = ((RelativeLayout.LayoutParams) webView.getLayoutParams());
        if (article.getImages().isEmpty()) {
            galleryHolder.setVisibility(View.GONE);
        } else {
            galleryHeight = (int) getResources().getDimension(R.dimen.article_reader_gallery_height);
            // The web view starts pushed down by the full gallery height, so the gallery is fully
            // visible.
            setHeaderOffset(galleryHeight);

            galleryPager.setAdapter(GalleryAdapterFactory.create(getContext()).createAdapter(article.getImages()));

            galleryIndicator.setViewPager(galleryPager);
            galleryIndicator.setSnap(true);
        }

        setupWebView();
    }

    private void setHeaderOffset(float offset) {
        // Clamped to [0, galleryHeight]. With a height of 300, an offset of 350 becomes 300 and
        // -20 becomes 0.
        webViewParams.topMargin = (int) Math.max(Math.min(offset, galleryHeight), 0);
        webView.requestLayout();
    }

    protected void loadArticle(String json, String template) {
        article = AppUtils.fromJson(json, XFormArticle.class);
        this.template = template;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // lastScrollY holds the previous scrollY, so the toolbar gets the scroll delta. Nothing is
        // forwarded on the first event.
        if (scrollListener != null && lastScrollY != null) {
            // A move from 100 to 140 sends +40, and scrolling back up sends negative values.
            scrollListener.scrollToolbar(scrollY - lastScrollY);
        }

        lastScrollY = scrollY;

        if(galleryHolder.getVisibility() == View.VISIBLE) {
            if (scrollY == 0) {
                // At the very top the full gallery height is restored at once rather than eased.
                setHeaderOffset(galleryHeight);
            } else {
                // The target is galleryHeight minus the clamped scroll. With a height of 300 and
                // scrollY 120 the target is 180, and AppUtils.lerp with factor 0.25 eases the
                // current margin toward it over successive events.
                final float transitionY = galleryHeight - Math.min(Math.max(scrollY, 0), galleryHeight);
                setHeaderOffset(AppUtils.lerp(webViewParams.topMargin, transitionY, 0.25f));
            }
        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    public int getScrollPosition() {
        // Returns -1 while no web view is bound.
        return webView == null ? -1 : webView.getScrollY();
    }

    public XFormArticle getArticle() {
        return article;
    }

    public void setScrollListener(ArticlePagerFragment scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Instances are added to the web view under JSInterface, so page script calls
     * zoomHasBeenUpdated off the main thread, and the scale is passed to the listener together
     * with this fragment's article.
     */
    public class ZoomBridge {
        @JavascriptInterface
        public void zoomHasBeenUpdated(float scale) {
            if (scrollListener != null) {
                scrollListener.setArticleFontSize(article, scale);
            }
        }
    }

    public void updateZoom(final Float scale) {
        Activity activity = getActivity();
        // Nothing happens while the fragment is detached from an activity.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {
                        // A null or NaN scale asks the page to recompute its zoom. A scale of 1.5
                        // becomes the call ZoomManager.updateWithZoom(1.5).
                        if (scale == null || scale.isNaN()) {
                            webView.loadUrl("javascript:ZoomManager.update();");
                        } else {
                            webView.loadUrl("javascript:ZoomManager.updateWithZoom(" + String.valueOf(scale) + ");");
                        }
                    }
                }
            });
        }
    }
}
