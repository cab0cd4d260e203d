/*
 * Loads a URL into the fragment's WebView on the UI thread. It picks the cache mode from network
 * availability, then installs a fresh JSInterface bridge and the pollKD script before the page
 * load. If the WebView does not exist yet, it only marks the load as pending. Any exception while
 * loading is logged and closes the fragment. A null URL is ignored.
 */
package unnamed;

import android.webkit.WebSettings;

import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import org.androidannotations.api.UiThreadExecutor;

public class JsWebViewFragment extends WebViewFragment
{
	@Override
	public void loadUrl(final String url, final boolean useCache)
    {
        if (url != null)
        {
            // Stored even when the WebView is missing, so a pending load still has a URL. useCache
            // does not affect the cache mode chosen below.
            this.url = url;
            this.useCache = useCache;

            UiThreadExecutor.runTask("", new Runnable() 
            {
                @Override
                public void run() 
                {
                    if (webView != null)
                    {
                        // When offline, LOAD_CACHE_ELSE_NETWORK serves cached pages even if they
                        // are stale.
                        if (ServerApi.isNetworkAvailable(getActivity()))
                        {
                            //If connected use default
                            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                        }
                        else 
                        {
                            //If not connected use cache
                            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                        }
                        
                        try
                        {
                            webView.loadUrl("javascript:" +
                                    "var pollKD=function(){var e=KD.getResult();e?" +
                                    "(JSInterface.handleKD(JSON.stringify(e))," +
                                    "e.success||setTimeout(pollKD,500))" +
                                    ":setTimeout(pollKD,500)};");
                            
                            // Removing first keeps a single bridge object bound to the name.
                            webView.removeJavascriptInterface("JSInterface");
                            webView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
                            
                            webView.loadUrl(JsWebViewFragment.this.url);
                        }
                        catch (Exception e)
                        {
                            Logger.logDebug(e);
                            close();
                        }
                    }
                    else
                    {
                        pendingLoad = true;
                    }
                }
            }, 0);
        }
    }
}
