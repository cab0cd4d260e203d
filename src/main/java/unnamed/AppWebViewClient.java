/*
 * Hooks into a WebView's page lifecycle. When a page finishes, it injects a script that polls a
 * page-side KD object every 500 ms and sends each result to the fragment's JavaScript interface.
 * On 404, host-lookup or file-not-found errors it blanks the page and closes the fragment. It also
 * turns mailto links into an email intent. The fragment comes from withFragment and the activity
 * is set by a subclass; while either is null, the activity- and fragment-dependent handling is
 * skipped.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.http.SslError;
import android.support.design.widget.Snackbar;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.wl.bmwmotorrad.R;

public class AppWebViewClient extends WebViewClient
{
    private WebViewFragment fragment;

    protected Activity activity;

    /**
     * Returns this so the setter can be chained right after construction.
     */
    public AppWebViewClient withFragment(WebViewFragment fragment)
    {
        this.fragment = fragment;
        return this;
    }
    
    @Override
    @SuppressLint("AddJavascriptInterface")
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);

        if (view != null && activity != null && fragment != null)
        {
            // This load only defines pollKD. Each poll sends the JSON of a non-empty result to
            // handleKD and keeps polling every 500 ms until a result has a truthy success.
            view.loadUrl("javascript:" +
                    "var pollKD=function(){var e=KD.getResult();e?" +
                    "(JSInterface.handleKD(JSON.stringify(e))," +
                    "e.success||setTimeout(pollKD,500))" +
                    ":setTimeout(pollKD,500)};");
            view.addJavascriptInterface(fragment.getJavaScriptInterface(), "JSInterface");
            // Polling starts only with this second load, after the bridge has been registered
            // under the name the script calls.
            view.loadUrl("javascript:pollKD()");
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
    		String failingUrl) 
    {
        // Only these three codes blank the page, close the fragment and show the no-connection
        // message; every other error goes to the default handling.
        if (errorCode == 404 ||
            errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
            errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)
        {
            if (view != null) 
            {
                view.loadUrl("about:blank");
                if (fragment != null)
                {
                    fragment.close();
                }

                if (activity instanceof BaseActivity)
                {
                    Snackbar bar = ((BaseActivity)activity).makeSnackbar(R.string.no_internet_connection, Snackbar.LENGTH_LONG);
                    if (bar != null)
                    {
                        bar.show();
                    }
                }
            }
        }
        else
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
    {
        // the default handling cancels the load
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String url)
    {
        // Returning true stops the WebView from loading the mailto link itself. Without an
        // activity, the link falls through to the default handling.
        if (activity != null && url.startsWith("mailto:"))
        {
            // some custom logic to ensure it opens mail-links correctly
            MailTo mailTo = MailTo.parse(url);

            Intent intent = AppUtils.createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
            activity.startActivity(intent);

            return true;
        }

        return super.shouldOverrideUrlLoading(webview, url);
    }
}
