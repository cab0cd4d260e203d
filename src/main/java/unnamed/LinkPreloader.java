/*
 * Warms up URLs from user buttons and store buttons by loading each one once in a hidden WebView.
 * The constructor registers the instance as an observer with SettingsManager and
 * StoreFetchManager. update takes URLs from a settings-synced event or a store event of type 1,
 * and passes those that are not mailto links and not flagged doNotPreCache to preloadUrl.
 * preloadUrl records each URL in preloadedUrls, so a URL is loaded at most once per instance.
 */
package unnamed;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.ExternalButton;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import org.androidannotations.api.UiThreadExecutor;

public class LinkPreloader implements Observer {

  /**
   * The application context is used so that the preloading WebViews do not hold a reference to the
   * activity.
   */
  private Context appContext;
  private ArrayList<String> preloadedUrls;

  public LinkPreloader(BaseActivity activity) {
    appContext = activity.getApplicationContext();
    preloadedUrls = new ArrayList<>();
    SettingsManager.getInstance().addObserver(this);
    StoreFetchManager.getInstance().addObserver(this);
  }

  private void preloadUrl(final Context context, final String url) {
    try {
      // The URL is recorded before loading, so it is not tried again even if this load fails.
      if (!preloadedUrls.contains(url)) {
        preloadedUrls.add(url);
        // WebView has to be created and used on the UI thread, so the work is posted there with no
        // delay.
        UiThreadExecutor.runTask("", new Runnable() {
          @Override
          public void run() {
            // The one-element array lets the client below drop the reference to the view it is
            // attached to.
            final WebView[] webViews = new WebView[] { new WebView(context) };
            webViews[0].setWebViewClient(new WebViewClient() {
              @Override
              public void onLoadResource(WebView view, String url) {
                try {
                  super.onLoadResource(view, url);
                  webViews[0].destroy();
                  webViews[0] = null;
                } catch (Exception e) {
                }
              }

              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                    view.loadUrl(url);
                    } catch (Exception e) {
                    }
                return true;
                }
            });
            webViews[0].loadUrl(url);
          }
        }, 0L);
      }
    } catch (Exception e) {
    }
    
  }

  @Override
  public void update(Observable observable, Object data) {
    if (data instanceof SettingsEvent) {
      SettingsEvent event = (SettingsEvent) data;
      switch (event.getType()) {
        case SettingsEvent.SETTINGS_EVENT_SYNCED:
          for (UserButton button : event.getSettings().getUserButtons()) {
            String url = button.getUrl();
            if (!url.startsWith("mailto:") && !button.getDoNotPreCache()) {
              preloadUrl(appContext, url);
            }
          }
          break;
      }
    } else if (data instanceof StoreEvent) {
      StoreEvent event = (StoreEvent) data;
      switch (event.getType()) {
        // Only store events of type 1 that carry a valid store object are handled; other types
        // fall through.
        case 1:
          StoreObject storeObject = event.getStoreObject();
          if (storeObject == null || !storeObject.isValid()) {
            break;
          }
          List<ExternalButton> buttons = storeObject.getButtons().getExternalButtons();
          if (buttons != null) {
            for (ExternalButton button : buttons) {
              String url = button.getUrl();
              if (!url.startsWith("mailto:") && !button.getDoNotPreCache()) {
                preloadUrl(appContext, url);
              }
            }
          }
          break;
      }
    }
  }
}
