/*
 * Opens web content and the login page as fragments added to the activity's root container. Each
 * public method builds and configures one fragment and passes it to commitFragment, tagged with
 * the fragment's class name. So showWebView and showWebViewById share one tag, showPage and
 * showPageById another, and the login page a third. The ById variants only resolve a string
 * resource into the title.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;
import com.valnomex.wl.bmwmotorrad.R;

public class FragmentLauncher {

  public static void showWebViewById(FragmentActivity activity, String url,
      int titleResId, boolean enableZooming, boolean enableCaching, Runnable... loginCallbacks) {
    showWebViewFragment(
        activity, url, activity.getString(titleResId), enableZooming, enableCaching, loginCallbacks);
  }

  /**
   * A missing title falls back to the cancel string; both callbacks are optional and attached only
   * when non-null.
   */
  public static void showLoginPage(FragmentActivity activity, String title, Runnable animationCallback, Runnable loginCallback) {
    final LoginWebViewFragment fragment = new LoginWebViewFragment();
    fragment.setZoomEnabled(false);
    fragment.loadLoginPage();
    if (!TextUtils.isEmpty(title)) {
      fragment.setTitle(title);
    } else {
      fragment.setTitle(activity.getString(R.string.cancel));
    }
    if (animationCallback != null) {
      fragment.addAnimationEndCallbacks(animationCallback);
    }
    if (loginCallback != null) {
      fragment.addLoginCallbacks(loginCallback);
    }
    commitFragment(activity.getSupportFragmentManager(), fragment, LoginWebViewFragment.class.getSimpleName());
  }

  private static void showWebViewFragment(FragmentActivity activity, String url, String title, boolean enableZooming, boolean enableCaching, Runnable... loginCallbacks) {
    WebViewFragment fragment = new WebViewFragment();
    // The caching flag travels with the URL into loadUrl; loginCallbacks is an empty array when
    // the caller passes none.
    fragment.loadUrl(url, enableCaching);
    fragment.setLoginCallbacks(loginCallbacks);
    fragment.setZoomEnabled(enableZooming);
    if (title != null) {
      fragment.setTitle(title);
    }
    commitFragment(activity.getSupportFragmentManager(), fragment, WebViewFragment.class.getSimpleName());
  }

  public static void showWebView(FragmentActivity activity, String url, boolean enableZooming, boolean enableCaching, Runnable... loginCallbacks) {
    showWebViewFragment(activity, url, null, enableZooming, enableCaching, loginCallbacks);
  }

  /**
   * The inclusive pop by tag first removes an earlier fragment with the same tag and everything
   * stacked above it, so a second web view replaces the first instead of piling up. The new
   * fragment is then added without animations and pushed under the same tag, where the next call
   * can find it. Any exception, such as committing after the activity has saved its state, is
   * logged and the fragment is not shown.
   */
  private static void commitFragment(FragmentManager manager, Fragment fragment, String tag) {
    try {
      manager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      manager.beginTransaction().setCustomAnimations(0, 0, 0, 0).add(R.id.root_container, fragment, tag)
          .addToBackStack(tag)
          .commit();
    } catch (Exception e) {
      Logger.logDebug(e);
    }
  }

  public static void showPageById(FragmentActivity activity, String url, int titleResId,
      boolean enableZooming, boolean enableCaching, Runnable... loginCallbacks) {
    showPageFragment(
        activity, url, activity.getString(titleResId), enableZooming, enableCaching, loginCallbacks);
  }

  /**
   * Same steps as showWebViewFragment but with JsWebViewFragment, which showPage uses for user
   * buttons flagged for the simple browser.
   */
  private static void showPageFragment(FragmentActivity activity, String url, String title, boolean enableZooming, boolean enableCaching, Runnable... loginCallbacks) {
    JsWebViewFragment fragment = new JsWebViewFragment();
    fragment.loadUrl(url, enableCaching);
    fragment.setLoginCallbacks(loginCallbacks);
    fragment.setZoomEnabled(enableZooming);
    if (title != null) {
      fragment.setTitle(title);
    }
    commitFragment(activity.getSupportFragmentManager(), fragment, JsWebViewFragment.class.getSimpleName());
  }

  public static void showPage(FragmentActivity activity, String url, boolean enableZooming, boolean enableCaching, Runnable... loginCallbacks) {
    showPageFragment(activity, url, null, enableZooming, enableCaching, loginCallbacks);
  }

}
