/*
 * Drives MainActivity_'s account menu against a BackendServer started afresh for each test. setUp
 * clears LoginManager's account, builds the main activity and waits for both an account and
 * settings, so each menu opened later reflects loaded settings. The helpers open the menu from the
 * toolbar's account button and read the AlertDialog's rows, pick a row by label, wait for a web
 * panel by fragment tag, and replay the login page's form post over OkHttp before handing the
 * result to the panel's JavaScript interface. The tests cover menu contents as settings, stored
 * files and login vary, the web panels, login and logout, and clearing downloaded data.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.PurchasesTest.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.main.fragments.webviews.WebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.BackendServer;

/** The account menu, its web panels and the login page of the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuTest {

    private BackendServer server;
    private MainActivity_ activity;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, new File("stubs/server/data"));
        server.start();
        AppConfig.setBaseUrl(server.getBaseUrl());
        Field account = LoginManager.class.getDeclaredField("currentAccount");
        account.setAccessible(true);
        // With the account cleared, the new activity must obtain a fresh one before the wait in
        // the next lines can end.
        account.set(LoginManager.getInstance(), null);
        activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        waitFor(() -> LoginManager.getInstance().getAccount() != null
                && SettingsManager.getInstance().getSettings(false) != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the menu from the toolbar's account button and returns its rows. */
    private List<String> openMenu() throws Exception {
        // The dialog from before the click is kept so the wait can tell the new menu apart from an
        // older dialog still reported as latest.
        final Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(com.valnomex.wl.bmwmotorrad.R.id.button_toolbar_account).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> rows = new ArrayList<>();
        // Rows are taken as String.valueOf of each adapter item, so the tests compare plain text,
        // cancel row included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    private void choose(String label) throws Exception {
        List<String> rows = openMenu();
        int i = rows.indexOf(label);
        assertTrue(rows + " has " + label, i >= 0);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the row through the view the adapter builds for it, with i used as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    private <T extends Fragment> T panel(final String tag) throws Exception {
        // Waits until the tagged fragment exists and its webView field is set; the cast means any
        // tag passed in must name a WebViewFragment. The unchecked return cast fails only at the
        // caller's assignment if T is the wrong type.
        waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && ((WebViewFragment) f).webView != null;
        });
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Depth-first search for a TextView whose text equals the string exactly. Visibility is not
     * checked.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the login page's form and script do: post the fields, hand KD.getResult() to JSInterface. */
    private String submitLoginPage(String email, String password) throws Exception {
        final LoginWebViewFragment login = panel("LoginWebViewFragment");
        final ShadowWebView web = shadowOf(login.webView);
        // The login panel fills its WebView through loadDataWithBaseURL; the page must mention KD.
        waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("KD"));
        // Posts the form to the page's base URL as the page itself would.
        String html = new OkHttpClient().newCall(new Request.Builder().url(web.getLastLoadDataWithBaseURL().baseUrl)
                .post(new FormBody.Builder().add("email", email).add("password", password).build()).build())
                .execute().body().string();
        // Takes the text between "var r=" and ";return{" in the server's reply: "...var
        // r={...};return{..." yields "{...}". If either marker is missing, substring throws
        // StringIndexOutOfBoundsException.
        String kd = html.substring(html.indexOf("var r=") + 6, html.indexOf(";return{"));
        ((WebViewFragment.JavaScriptInterface) web.getJavascriptInterface("JSInterface")).handleKD(kd);
        // The same string the page script would pass to JSInterface, returned for callers that
        // want to inspect it.
        return kd;
    }

    private boolean panelOpen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void menuListsUserButtonsFeedbackAndLogin() throws Exception {
        // With the stub settings and no stored files the menu is Help, Feedback, login, then
        // cancel.
        List<String> rows = openMenu();
        assertEquals("[Help, Feedback, " + activity.getString(com.valnomex.wl.bmwmotorrad.R.string.account_login)
                + ", " + activity.getString(com.valnomex.wl.bmwmotorrad.R.string.cancel) + "]", rows.toString());
    }

    @Test
    public void userButtonOpensItsPageAndBackClosesIt() throws Exception {
        choose("Help");
        final JsWebViewFragment page = panel("JsWebViewFragment");
        // The Help row loads files/help.html from the server's base URL.
        waitFor(() -> (server.getBaseUrl() + "files/help.html").equals(shadowOf(page.webView).getLastLoadedUrl()));
        // a mail link in the page, as the WebView hands it over when tapped
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                "mailto:support@feedback.example?cc=editor@feedback.example");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("editor@feedback.example", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        // Back closes the panel; the wait checks that the fragment is gone.
        activity.onBackPressed();
        waitFor(() -> !panelOpen("JsWebViewFragment"));
    }

    @Test
    public void feedbackOpensAMailToTheFeedbackAddress() throws Exception {
        choose("Feedback");
        // The array lets the lambda keep the intent, since each getNextStartedActivity call
        // consumes what it returns.
        final Intent[] mail = new Intent[1];
        waitFor(() -> (mail[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, mail[0].getAction());
        assertEquals("support@feedback.example", mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void loginWithTheRightPasswordLogsInAndClosesThePanel() throws Exception {
        choose(activity.getString(com.valnomex.wl.bmwmotorrad.R.string.account_login));
        submitLoginPage("reader@mail.example", "secret");
        // Success means a logged-in user and a closed login panel; user-1 is the id the server
        // returns for these credentials.
        waitFor(() -> LoginManager.getInstance().isUserLoggedIn() && !panelOpen("LoginWebViewFragment"));
        assertEquals("user-1", LoginManager.getInstance().getAccount().getUserId());
        // the session is kept in the app's own storage, not in shared storage
        assertEquals("user-1", SettingsManager.getInstance().getAccount(Account.AccountType.User).getUserId());
        // No file is written for this package under .Valnomex in public external storage.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(".Valnomex"), activity.getPackageName()).exists());
    }

    @Test
    public void loginWithAWrongPasswordShowsThePageMessage() throws Exception {
        choose(activity.getString(com.valnomex.wl.bmwmotorrad.R.string.account_login));
        submitLoginPage("reader@mail.example", "wrong");
        // With a wrong password the server's error text must show somewhere in the window, while
        // the user stays logged out and the panel stays open.
        waitFor(() -> showsText(activity.getWindow().getDecorView(), "Wrong e-mail address or password."));
        assertFalse(LoginManager.getInstance().isUserLoggedIn());
        assertTrue(panelOpen("LoginWebViewFragment"));
    }

    @Test
    public void logoutReturnsToAGuestAccount() throws Exception {
        choose(activity.getString(com.valnomex.wl.bmwmotorrad.R.string.account_login));
        submitLoginPage("reader@mail.example", "secret");
        waitFor(() -> LoginManager.getInstance().isUserLoggedIn() && !panelOpen("LoginWebViewFragment"));
        // The logout row appears only while a user is logged in; choosing it must bring back a
        // guest account.
        choose(activity.getString(com.valnomex.wl.bmwmotorrad.R.string.account_logout));
        waitFor(() -> LoginManager.getInstance().getAccount().getAccountType() == Account.AccountType.Guest);
        assertFalse(LoginManager.getInstance().isUserLoggedIn());
    }

    @Test
    public void clearDataAsksFirstThenRemovesTheDownloadedFiles() throws Exception {
        // Downloaded files land in the app's private "storage" directory.
        final File storage = activity.getDir("storage", Context.MODE_PRIVATE);
        final Issue[] issue = new Issue[1];
        // The download starts as soon as the issue arrives; the error callback is ignored. The
        // wait needs progress above 0 and files in storage before the menu is opened, so the clear
        // data row is offered.
        StorageManager.getInstance().getIssueByIdInOrder("1001", 6, new IssueCallback() {
            @Override
            public void onIssueReceived(Issue item) {
                issue[0] = item;
                item.startDownload();
            }
        }, new ResultCallback<String>() {
            @Override
            public void onResult(String error) {
            }
        });
        waitFor(() -> issue[0] != null && issue[0].getProgress() > 0 && storage.list().length > 0);
        choose(activity.getString(com.valnomex.wl.bmwmotorrad.R.string.account_clear_data));
        // The confirmation dialog must mention a size in MB. After the positive button, storage
        // must be empty and the issue's progress back at 0.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && PurchasesTest.latestDialogText() != null && PurchasesTest.latestDialogText().contains("MB"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> storage.list().length == 0 && issue[0].getProgress() == 0);
    }

    // ---- rules

    private List<String> menuWith(String settingsJson, boolean storedFiles) throws Exception {
        // Waits for any running fetch so it cannot overwrite the injected settings. The JSON is
        // stored as the last good settings, and init makes SettingsManager read it again.
        waitFor(() -> !SettingsManager.getInstance().isFetching());
        SettingsManager.getInstance().getPreferences().edit().putString("previous_successful_settings", settingsJson).commit();
        SettingsManager.getInstance().init(activity);
        File storage = activity.getDir("storage", Context.MODE_PRIVATE);
        // Files are never removed between calls, so page.pdf from one call is still present in
        // later ones. A second call with storedFiles true fails, because createNewFile returns
        // false once the file exists.
        if (storedFiles) {
            assertTrue(new File(storage, "page.pdf").createNewFile());
        }
        return openMenu();
    }

    @Test
    public void menuEntriesFollowSettingsStorageAndLogin() throws Exception {
        String cancel = activity.getString(com.valnomex.wl.bmwmotorrad.R.string.cancel);
        // With hide_login_button and no stored files only cancel is left, so Help and Feedback
        // need settings that provide them.
        assertEquals("[" + cancel + "]", menuWith("{\"hide_login_button\":true}", false).toString());
        // The two user buttons are listed by label in order. An empty feedback_button_label drops
        // Feedback, and the stored file adds clear data.
        assertEquals("[A, B, " + activity.getString(com.valnomex.wl.bmwmotorrad.R.string.account_clear_data) + ", "
                        + activity.getString(com.valnomex.wl.bmwmotorrad.R.string.account_login) + ", " + cancel + "]",
                menuWith("{\"user_buttons\":[{\"label\":\"A\",\"url\":\"mailto:a@b.example\"},{\"label\":\"B\",\"url\":\"x\"}],"
                        + "\"feedback_button_label\":\"\"}", true).toString());
        // Logging in directly makes logout appear even with empty settings.
        LoginManager.getInstance().login(new Account("u", "t", Account.AccountType.User));
        assertTrue(menuWith("{}", false).contains(activity.getString(com.valnomex.wl.bmwmotorrad.R.string.account_logout)));
    }

    @Test
    public void kdResultsLogInOnlyOnSuccessWithUidAndToken() throws Exception {
        // Counts the runs of the Runnable that showWebView takes, which the test expects on a
        // successful login only.
        final int[] loggedIn = {0};
        FragmentLauncher.showWebView(activity, server.getBaseUrl() + "files/help.html", false, true, new Runnable() {
            @Override
            public void run() {
                loggedIn[0]++;
            }
        });
        WebViewFragment panel = panel("WebViewFragment");
        WebViewFragment.JavaScriptInterface kd = panel.getJavaScriptInterface();
        // These three are each rejected: no uid or token, success false, and text that is not
        // JSON. Login, callback and closing the panel must all stay undone.
        kd.handleKD("{\"success\":true}");
        kd.handleKD("{\"success\":false,\"uid\":\"u\",\"token\":\"t\"}");
        kd.handleKD("not json");
        assertFalse(LoginManager.getInstance().isUserLoggedIn());
        assertEquals(0, loggedIn[0]);
        assertTrue(panelOpen("WebViewFragment"));

        // success given as the string "true" is accepted with uid and token: the user is logged
        // in, the callback runs once and the panel closes.
        kd.handleKD("{\"success\":\"true\",\"uid\":\"u2\",\"token\":\"t2\"}");
        assertTrue(LoginManager.getInstance().isUserLoggedIn());
        assertEquals(1, loggedIn[0]);
        waitFor(() -> !panelOpen("WebViewFragment"));
    }
}
