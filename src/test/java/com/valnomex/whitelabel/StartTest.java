/*
 * Runs the app's start path under Robolectric against a BackendServer that serves a fresh copy of
 * the stub data folder for each test. setUp copies the files, starts the server, points AppConfig
 * at it, clears LoginManager's account and attaches one recorder to both LoginManager and
 * SettingsManager, so tests can assert on notifications in the order they arrived. tearDown
 * removes the observers and stops the server. Tests either drive SplashActivity_ and MainActivity_
 * or call LoginManager directly, and waitFor pumps the main looper until the asynchronous work has
 * landed.
 */
package com.valnomex.whitelabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.wl.bmwmotorrad.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BackendServer;
import unnamed.Account;
import unnamed.AccountEvent;
import unnamed.AppConfig;
import unnamed.LoginManager;
import unnamed.SettingsEvent;
import unnamed.SettingsManager;

/** The start path: splash, migration, guest account, settings, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A new folder for each test, deleted afterwards, so one test's edits to settings.json never
     * reach the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Null after guestRequestFailureReportsFailure stops the server early; tearDown checks for
     * that.
     */
    private BackendServer backend;
    private File data;
    private Application app;
    /**
     * Holds the argument of every notification from both singletons, in arrival order. Tests cast
     * the first entry to AccountEvent, so a SettingsEvent arriving first would fail with
     * ClassCastException.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        data = temp.newFolder("data");
        // Only top-level files are copied and subdirectories are skipped. listFiles returns null
        // if the folder is missing, which makes this loop throw NullPointerException.
        for (File f : new File("stubs/server/data").listFiles()) {
            if (f.isFile()) {
                Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The URL is read back from the server afterwards rather than built from the port
        // argument, 0.
        backend = new BackendServer(0, data);
        backend.start();
        // The guest, settings and login requests made later in each test go to this server.
        AppConfig.setBaseUrl(backend.getBaseUrl());
        app = RuntimeEnvironment.getApplication();

        // The account singleton outlives the application between tests.
        Field current = LoginManager.class.getDeclaredField("currentAccount");
        // setAccessible lets the test write the field whatever its access modifier.
        current.setAccessible(true);
        // With no account, init and the splash must create a new guest. Without this,
        // waitFor(getAccount() != null) could pass on an account left by an earlier test.
        current.set(LoginManager.getInstance(), null);
        // Attached only after the account is cleared, so the recorder sees events from this test's
        // own steps.
        LoginManager.getInstance().addObserver((o, arg) -> events.add(arg));
        SettingsManager.getInstance().addObserver((o, arg) -> events.add(arg));
    }

    @After
    public void tearDown() {
        // deleteObservers removes every observer of the singleton, not only this test's recorder,
        // so the next test starts with none.
        LoginManager.getInstance().deleteObservers();
        SettingsManager.getInstance().deleteObservers();
        // Avoids stopping a server that the test has already stopped and nulled.
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Polls for up to 5 seconds, running queued main-looper tasks and sleeping 20 ms between
     * checks so background threads can post their results. The final assert re-evaluates the
     * condition, so a condition first met on the last pass still passes; otherwise the test fails
     * with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The same SharedPreferences that SettingsManager hands out, so values the app commits are
     * visible to the asserts.
     */
    private SharedPreferences prefs() {
        return SettingsManager.getInstance().getPreferences();
    }

    /** Starts the launcher with the storage permission granted; returns the intent it started. */
    private Intent runSplash() {
        // The grant is what lets the splash finish. Without it the splash stays open and shows a
        // dialog, as permissionDeniedShowsDialogAndStays checks.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() drives create, start and resume, and the assert follows with no waitFor, so the
        // splash has made its decision by the time setup() returns.
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        assertTrue(splash.isFinishing());
        // getNextStartedActivity consumes the recorded intent. It is null if nothing started, and
        // callers would then throw on getComponent().
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void appStartsAndReachesMainScreen() throws Exception {
        Intent next = runSplash();
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());

        // Passing the splash's intent on gives MainActivity_ whatever extras the splash set.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, next).setup().get();
        Fragment shell = main.getSupportFragmentManager().findFragmentByTag("MainFragmentBase");
        assertNotNull(shell);
        ViewPager pager = shell.getView().findViewById(R.id.viewpager_main);
        // The pager's adapter is set later than setup(), so the count is only read after waiting.
        // Two pages, with the library button selected and search not, marks library as the opening
        // tab.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(shell.getView().findViewById(R.id.button_toolbar_library).isSelected());
        assertFalse(shell.getView().findViewById(R.id.button_toolbar_search).isSelected());
        // The account arrives after the UI is up; the test only ends once LoginManager holds one.
        waitFor(() -> LoginManager.getInstance().getAccount() != null);
    }

    @Test
    public void permissionDeniedShowsDialogAndStays() {
        // No permission is granted in this test, so the splash must refuse to move on.
        SplashActivity_ splash = Robolectric.buildActivity(SplashActivity_.class).setup().get();
        assertFalse(splash.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Only the start of the message, the app name, is checked.
        assertTrue(message, message.startsWith(app.getString(R.string.app_name)));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void migrationSuccessStoresVersionTwo() {
        // Writes library version 1 into the package-named preferences, as an older install would
        // have, so the splash runs its migration.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("valnomex_lib_version", 1).commit();
        runSplash();
        assertEquals(2, prefs().getInt("valnomex_lib_version", -1));
    }

    @Test
    public void failedMigrationKeepsOldVersionAndStillContinues() {
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("valnomex_lib_version", 1).commit();
        // Truncated JSON under valnomex_lib_issues makes the migration fail. The version must stay
        // 1 while the splash still opens MainActivity_, so a failed migration does not block
        // start.
        prefs().edit().putString("valnomex_lib_issues", "[{\"id\": ").commit();
        Intent next = runSplash();
        assertEquals(1, prefs().getInt("valnomex_lib_version", -1));
        assertEquals(MainActivity_.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void guestAccountIsCreatedAndStoredWhenNone() throws Exception {
        // Precondition: no guest account is stored yet.
        assertNull(SettingsManager.getInstance().getAccount(Account.AccountType.Guest));
        // Calls init directly instead of running the splash. The recorder was attached in setUp,
        // so events.get(0) is the first event init produces.
        LoginManager.getInstance().init();
        waitFor(() -> LoginManager.getInstance().getAccount() != null);

        Account guest = LoginManager.getInstance().getAccount();
        assertEquals(Account.AccountType.Guest, guest.getAccountType());
        assertEquals(guest, SettingsManager.getInstance().getAccount(Account.AccountType.Guest));
        // The first recorded event must have status 2; guestRequestFailureReportsFailure expects 3
        // when the request cannot reach the server.
        assertEquals(2, ((AccountEvent) events.get(0)).getStatus());
    }

    @Test
    public void guestRequestFailureReportsFailure() throws Exception {
        // Stopping the server makes the guest request fail; nulling the field keeps tearDown from
        // stopping it again.
        backend.stop();
        backend = null;
        LoginManager.getInstance().init();
        // This waits for any event, since no account will appear.
        waitFor(() -> !events.isEmpty());
        assertEquals(3, ((AccountEvent) events.get(0)).getStatus());
        assertNull(LoginManager.getInstance().getAccount());
        assertNull(SettingsManager.getInstance().getAccount(Account.AccountType.Guest));
    }

    @Test
    public void settingsAreFetchedStoredAndForcedLogoutApplied() throws Exception {
        File settings = new File(data, "settings.json");
        String json = new String(Files.readAllBytes(settings.toPath()), "UTF-8");
        // Rewrites the copied settings so the server returns force_logout true with a message. The
        // replace calls match exact text, spacing included; if the stub's formatting differs,
        // nothing changes and the later asserts fail.
        Files.write(settings.toPath(), json.replace("\"force_logout\": false", "\"force_logout\": true")
                .replace("\"force_logout_message\": \"\"", "\"force_logout_message\": \"Signed out by the publisher\"").getBytes("UTF-8"));
        // No permission is granted, so this splash stays open as the current screen on which the
        // forced-logout dialog appears; the last assert checks it was not closed.
        SplashActivity_ current = Robolectric.buildActivity(SplashActivity_.class).setup().get();

        // The test expects a User login to lead to a settings fetch whose force_logout swaps the
        // user for a guest. The wait ends when the account is a Guest and no fetch is running.
        LoginManager.getInstance().login(new Account("user-1", "token-1", Account.AccountType.User));
        waitFor(() -> LoginManager.getInstance().getAccount().getAccountType() == Account.AccountType.Guest
                && !SettingsManager.getInstance().isFetching());

        assertTrue(events.stream().anyMatch(e -> e instanceof SettingsEvent && ((SettingsEvent) e).getType() == SettingsEvent.SETTINGS_EVENT_SYNCED));
        // The raw settings answer is kept under previous_successful_settings; "Whitelabel" is text
        // from the stub settings file.
        assertTrue(prefs().getString("previous_successful_settings", "").contains("Whitelabel"));
        assertFalse(LoginManager.getInstance().isUserLoggedIn());
        assertNull(SettingsManager.getInstance().getAccount(Account.AccountType.User));
        // The forced-logout message from the rewritten settings is shown in the latest dialog's
        // android.R.id.message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Signed out by the publisher", message.getText().toString());
        assertFalse(current.isFinishing());
    }
}
