/*
 * Exercises runtime pieces of the app under Robolectric: the list dialog built from a menu, the
 * cancellable loading dialog of the base activity, the Gson-backed JSON helpers reading loosely
 * typed values, and analytics events sent to two trackers. Each test drives the real code and
 * drains the main looper before checking effects that are delivered through it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.valnomex.wl.bmwmotorrad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuntimeTest {

  @Test
  public void listDialogReportsTheChosenItemsId() {
    // A plain AppCompat activity hosts the dialog, and the app theme is set on it before the
    // dialog is built.
    android.app.Activity activity = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class)
        .setup().get();
    activity.setTheme(R.style.AppTheme);
    final AtomicInteger chosen = new AtomicInteger(-1);
    ListDialog dialog = new ListDialog.Builder(activity)
        .setOnItemClickListener(new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface d, int which) {
            chosen.set(which);
          }
        }).build();
    // As the reader's article menu without images: ids 0 and 2, Cancel second in the list.
    Menu menu = dialog.getMenu();
    menu.add(0, 0, 0, R.string.ok);
    // The second item sits at list position 1 but carries id 2.
    menu.add(1, 2, 0, R.string.cancel);
    dialog.show();

    AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView list = shown.getListView();
    assertEquals(2, list.getAdapter().getCount());
    // Clicking position 1 must report 2, the item's id rather than its position, and must also
    // close the dialog.
    list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(2, chosen.get());
    assertFalse(shown.isShowing());
  }

  @Test
  public void cancellingTheLoadingDialogRunsTheCallerCallback() {
    com.valnomex.whitelabel.BaseActivity activity =
        Robolectric.buildActivity(com.valnomex.whitelabel.BaseActivity.class).setup().get();
    final AtomicInteger cancelled = new AtomicInteger();
    // The runnable is what the caller wants run when the user cancels the dialog.
    activity.showDialog("Loading", "Please wait", new Runnable() {
      @Override
      public void run() {
        cancelled.incrementAndGet();
      }
    });
    android.app.Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog instanceof LoadingDialog && dialog.isShowing());
    // Cancelling must run the callback exactly once, after the looper delivers the cancel.
    dialog.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, cancelled.get());
  }

  @Test
  public void gsonAdaptersReadLooseServerValuesAndRoundTrip() {
    // The booleans arrive as "1", "false" and 0 and the numbers as strings; the adapters turn them
    // into true, false, false, 3 and 2.5.
    AppSettings settings = AppUtils.fromJson("{\"hide_login_button\":\"1\",\"show_hud_on_start\":\"false\","
        + "\"force_logout\":0,\"rows_per_store_category\":\"3\",\"max_zoom\":\"2.5\"}", AppSettings.class);
    assertTrue(settings.getHideLoginButton());
    assertFalse(settings.getShowHudOnStart());
    assertFalse(settings.getForceLogout());
    assertEquals(3, settings.getRowsPerStoreCategory());
    assertEquals(2.5f, settings.getMaxZoom(), 0f);

    // Writing out and reading back must keep the same values, so whatever toJson writes must be
    // readable by the same adapters.
    AppSettings again = AppUtils.fromJson(AppUtils.toJson(settings), AppSettings.class);
    assertTrue(again.getHideLoginButton());
    assertEquals(3, again.getRowsPerStoreCategory());
    assertEquals(2.5f, again.getMaxZoom(), 0f);

    // Unreadable boxed values become null, so the getters fall back to their defaults.
    AppSettings loose = AppUtils.fromJson("{\"rows_per_store_category\":\"many\",\"show_hud_on_start\":\"\"}",
        AppSettings.class);
    // "many" is not a number and "" is not a boolean, so the getters give 1 and true.
    assertEquals(1, loose.getRowsPerStoreCategory());
    assertTrue(loose.getShowHudOnStart());

    // HotItem's numbers get the same leniency: a quoted float, a null read as 0 and a quoted int
    // for the page.
    HotItem item = AppUtils.fromJson("{\"width\":\"12.5\",\"x\":null,\"page\":\"4\"}", HotItem.class);
    assertEquals(12.5f, item.getWidth(), 0f);
    assertEquals(0f, item.getX(), 0f);
    assertEquals(4, item.getPage());
  }

  @Test
  public void analyticsHitsReachBothTrackers() {
    Application app = RuntimeEnvironment.getApplication();
    // Seeds the stored copy of the last good settings with two tracking ids, one per tracker,
    // before the managers start and read it.
    app.getSharedPreferences(app.getPackageName() + ".preferences", 0).edit()
        .putString("previous_successful_settings", "{\"google_analytics_tracking_id\":\"UA-1-1\","
            + "\"global_google_analytics_tracking_id\":\"UA-2-2\"}").commit();
    SettingsManager.getInstance().init(app);
    AnalyticsManager.init(app);
    // Hits sent before the tap are skipped by counting them first.
    int before = GoogleAnalytics.getInstance(app).getHits().size();

    AnalyticsManager.getInstance().trackHeaderTap();

    List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getHits();
    List<Map<String, String>> taps = new ArrayList<>();
    for (Map<String, String> hit : hits.subList(before, hits.size())) {
      // &ec, &ea, &el, &t and &tid are the Measurement Protocol's event category, action, label,
      // hit type and tracking id.
      if ("Header Tapped".equals(hit.get("&ec")) && "Tapped".equals(hit.get("&ea"))) {
        taps.add(hit);
      }
    }
    assertEquals(2, taps.size());
    assertEquals("event", taps.get(0).get("&t"));
    assertTrue(taps.get(0).get("&el").startsWith("Tapped "));
    // Exactly two tap events are expected, one per tracker, told apart by their different tracking
    // ids.
    assertNotEquals(taps.get(0).get("&tid"), taps.get(1).get("&tid"));
  }
}
