/*
 * Drives the app's purchase paths under Robolectric against a local BackendServer. It checks what
 * each path reports to UnlockManager observers, which alert it shows and whether the store then
 * lists the issue as unlocked. setUp starts the server, points AppConfig at it, clears the
 * UnlockManager and LoginManager singletons, and registers an observer that appends every
 * UnlockResult to results; tearDown reverses each of these. The static helpers pump the main
 * looper until asynchronous callbacks land. The rule tests call PurchaseFlow, PurchaseVerifier and
 * PendingVerificationStore directly, some through reflection or a throwaway HttpServer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.whitelabel.managers.inappbilling.util.IabHelper;
import com.valnomex.whitelabel.managers.inappbilling.util.IabResult;
import com.valnomex.whitelabel.managers.inappbilling.util.Purchase;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.whitelabel.managers.store.model.StoreObject;
import com.valnomex.whitelabel.managers.store.model.Subscription;
import com.valnomex.wl.bmwmotorrad.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import standin.BackendServer;

/** Buying, subscribing, free unlocks and stored receipts against the stand-in backend and billing. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private BackendServer server;
    private ActivityController<MainActivity_> controller;
    /**
     * Filled in arrival order by the observer below, so index 0 is the first outcome after the
     * step under test. JUnit makes a new instance per test, so the list starts empty each time.
     */
    private final List<UnlockResult> results = new ArrayList<>();
    private final Observer observer = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            results.add((UnlockResult) arg);
        }
    };

    /**
     * Polls the condition for up to 15 seconds of wall time. Each failed poll advances the main
     * looper 100 ms of virtual time, so posted and delayed tasks run, then sleeps 10 ms of real
     * time so background threads such as HTTP calls can progress. Past the deadline it fails with
     * "timed out"; exceptions from the condition propagate.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Yields null when no dialog has been shown or when the latest dialog has no
     * android.R.id.message view, for example one with a custom layout.
     */
    static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The callback may run on another thread, so the value is collected into a list that waitFor
     * polls; the first response's result is returned.
     */
    static StoreObject fetchStore() throws Exception {
        final List<ResultResponse<StoreObject>> out = new ArrayList<>();
        ServerApi.fetchStore(new ResultCallback<ResultResponse<StoreObject>>() {
            @Override
            public void onResult(ResultResponse<StoreObject> value) {
                out.add(value);
            }
        });
        waitFor(() -> !out.isEmpty());
        return out.get(0).getResult();
    }

    /**
     * Fetches the store again on every call, so a lookup made after an unlock reflects the
     * backend's new state. Tests rely on this when they check isUnlocked. An id absent from every
     * category fails the test.
     */
    static Magazine magazine(String id) throws Exception {
        for (com.valnomex.whitelabel.managers.store.model.Category c : fetchStore().getCategories()) {
            for (Magazine m : c.getMagazines()) {
                if (m.getId().equals(id)) {
                    return m;
                }
            }
        }
        throw new AssertionError("no magazine " + id);
    }

    /**
     * Builds an "inapp" receipt whose JSON carries the given order and product ids, purchaseTime 1
     * and purchaseState 0, signed with a fixed string. For example ("issue_1002", "GPA.1") yields
     * productId issue_1002.
     */
    static Purchase playPurchase(String sku, String orderId) throws Exception {
        return new Purchase("inapp", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":0}", "c2lnbmF0dXJl");
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port; getBaseUrl below reports the real one.
        server = new BackendServer(0, new File("stubs/server/data"));
        server.start();
        AppConfig.setBaseUrl(server.getBaseUrl());
        // The singletons outlive each test in the same process, so an unlock or account left by an
        // earlier test is cleared here.
        UnlockManager.getInstance().currentUnlock = null;
        // The account field is written through reflection so that startApp has to wait for a fresh
        // login.
        Field account = LoginManager.class.getDeclaredField("currentAccount");
        account.setAccessible(true);
        account.set(LoginManager.getInstance(), null);
        // Registered before the app starts, so outcomes produced during startup, such as the retry
        // of stored receipts, are also captured.
        UnlockManager.getInstance().addObserver(observer);
    }

    @After
    public void tearDown() {
        // Without this the singleton would keep notifying a finished test's list, and a later test
        // would receive the injected purchase.
        UnlockManager.getInstance().deleteObserver(observer);
        IabHelper.setTestPurchase(null);
        server.stop();
    }

    private void startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        // Ready means logged in with no unlock in progress. Actions started earlier could collide
        // with startup work.
        waitFor(() -> LoginManager.getInstance().getAccount() != null && UnlockManager.getInstance().currentUnlock == null);
    }

    @Test
    public void buyingAnIssueEndsUnpaidWithAnAlertAndStaysLocked() throws Exception {
        startApp();
        Magazine paid = magazine("1002");
        // No test purchase is injected here, so this paid issue cannot be bought. The flow ends
        // with a null result type and the generic error alert.
        UnlockManager.getInstance().unlockIssue(paid);
        waitFor(() -> !results.isEmpty());
        assertNull(results.get(0).getType());
        // Compared against the string resource so the check does not depend on the wording.
        assertEquals(controller.get().getString(R.string.alert_unexpected_error), latestDialogText());
        assertFalse(magazine("1002").isUnlocked());
    }

    @Test
    public void subscribingEndsUnpaidWithAnAlert() throws Exception {
        startApp();
        // Takes the first subscription the store offers.
        Subscription subscription = fetchStore().getButtons().getSubscriptions().get(0);
        UnlockManager.getInstance().subscribe(subscription);
        waitFor(() -> !results.isEmpty());
        assertNull(results.get(0).getType());
        assertEquals(controller.get().getString(R.string.alert_unexpected_error), latestDialogText());
    }

    @Test
    public void freeIssueUnlockedFromItsCellShowsReadAndDownload() throws Exception {
        startApp();
        RecyclerView list = controller.get().findViewById(R.id.library_recycler_view);
        // Rows only exist once the store has loaded into the adapter.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // row 4 is the first travel issue, 1001, free
        Button free = StoreJobsTest.shownRow(list, 4).findViewById(R.id.issue_purchase_button);
        assertEquals("Free", free.getText().toString());
        free.performClick();
        // the "Continue as guest" panel; closing it by its title runs the unlock
        waitFor(() -> controller.get().findViewById(R.id.button_back_webview) != null);
        TextView title = controller.get().findViewById(R.id.button_back_webview);
        assertEquals(controller.get().getString(R.string.continue_as_guest), title.getText().toString());
        title.performClick();
        waitFor(() -> !results.isEmpty());
        assertEquals(UnlockResult.UnlockResultType.FreeIssueUnlocked, results.get(0).getType());
        // the same cell now offers Read and Download
        waitFor(() -> StoreJobsTest.shownRow(list, 4).findViewById(R.id.issue_read_button).isShown());
        Button more = StoreJobsTest.shownRow(list, 4).findViewById(R.id.issue_more_button);
        assertEquals("Download", more.getText().toString());
        // Re-fetched from the backend, so this confirms the server recorded the unlock, not just
        // the cell.
        assertTrue(magazine("1001").isUnlocked());
    }

    @Test
    public void storedReceiptIsRetriedAtStartAndKeptWhenRefused() throws Exception {
        // Stored before startup so the startup retry finds it; 42 is the nonce. The outcome is
        // PendingProductsUnlocked, yet one entry is still stored afterwards, as the test name says
        // for a refused receipt.
        PendingVerificationStore.addPending(playPurchase("issue_1002", "GPA.1"), "p1002", 42L);
        startApp();
        waitFor(() -> !results.isEmpty());
        assertEquals(UnlockResult.UnlockResultType.PendingProductsUnlocked, results.get(0).getType());
        assertEquals(1, PendingVerificationStore.loadPending().size());
    }

    @Test
    public void purchaseRefusedByTheBackendIsStoredForRetryAndAlerted() throws Exception {
        startApp();
        // Billing is made to return this receipt for issue 2001. The backend refuses it, so the
        // flow alerts, stores the receipt for a later retry and leaves the issue locked.
        IabHelper.setTestPurchase(playPurchase("issue_2001", "GPA.2"));
        UnlockManager.getInstance().unlockIssue(magazine("2001"));
        waitFor(() -> !results.isEmpty());
        assertNull(results.get(0).getType());
        assertEquals(controller.get().getString(R.string.alert_purchase_failed_to_unlock_product), latestDialogText());
        assertEquals(1, PendingVerificationStore.loadPending().size());
        assertFalse(magazine("2001").isUnlocked());
    }

    // ---- rules

    private List<PurchaseEvent.PurchaseEventType> events(PurchaseFlow flow) {
        // A live list: the observer keeps appending event types as the flow emits them.
        final List<PurchaseEvent.PurchaseEventType> types = new ArrayList<>();
        flow.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                types.add(((PurchaseEvent) arg).getType());
            }
        });
        return types;
    }

    /**
     * Skips billing entirely. It takes the flow's private purchaseFinishedListener by reflection
     * and hands it the given result and purchase, then returns the last event. If no event was
     * emitted, reading index size minus one throws.
     */
    private PurchaseEvent.PurchaseEventType playAnswer(IabResult result, Purchase purchase) throws Exception {
        PurchaseFlow flow = new PurchaseFlow((Magazine) AppUtils.fromJson(
                "{\"id\":\"1002\",\"android_product_id\":\"issue_1002\",\"backend_product_id\":\"b1002\"}", Magazine.class));
        List<PurchaseEvent.PurchaseEventType> types = events(flow);
        Field f = PurchaseFlow.class.getDeclaredField("purchaseFinishedListener");
        f.setAccessible(true);
        ((IabHelper.OnIabPurchaseFinishedListener) f.get(flow)).onIabPurchaseFinished(result, purchase);
        return types.get(types.size() - 1);
    }

    @Test
    public void playResultCodesMapToFlowEvents() throws Exception {
        // Response 1 and -1005 map to canceled, 2 to network, and 3 and 7 to unknown. A null
        // result maps to ErrorGooglePlay. Success with no purchase, or with one lacking an order
        // id and signature, is an invalid purchase.
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorCanceled, playAnswer(new IabResult(1, "cancel"), null));
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorCanceled, playAnswer(new IabResult(-1005, "cancel"), null));
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorNetwork, playAnswer(new IabResult(2, "network"), null));
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorUnknown, playAnswer(new IabResult(3, "unavailable"), null));
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorUnknown, playAnswer(new IabResult(7, "owned"), null));
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorGooglePlay, playAnswer(null, null));
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorInvalidPurchase, playAnswer(new IabResult(0, "ok"), null));
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorInvalidPurchase,
                playAnswer(new IabResult(0, "ok"), new Purchase("inapp", "{\"productId\":\"issue_1002\"}", "")));
    }

    @Test
    public void nonceRefusalsMapToAlreadyOwnedOrInvalidNonce() throws Exception {
        startApp();
        // Unlocks free issue 1001 first so the backend records it as owned before a second flow
        // asks for it.
        UnlockManager.getInstance().unlockIssue(magazine("1001"));
        waitFor(() -> !results.isEmpty());

        PurchaseFlow owned = new PurchaseFlow(magazine("1001"));
        List<PurchaseEvent.PurchaseEventType> ownedEvents = events(owned);
        assertTrue(owned.launch(controller.get()));
        waitFor(() -> !ownedEvents.isEmpty());
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorAlreadyOwned, ownedEvents.get(0));

        // A product id the backend does not know makes the nonce request fail with
        // ErrorInvalidNonce.
        PurchaseFlow unknown = new PurchaseFlow((Magazine) AppUtils.fromJson("{\"id\":\"9\",\"backend_product_id\":\"nope\"}", Magazine.class));
        List<PurchaseEvent.PurchaseEventType> unknownEvents = events(unknown);
        assertTrue(unknown.launch(controller.get()));
        waitFor(() -> !unknownEvents.isEmpty());
        assertEquals(PurchaseEvent.PurchaseEventType.ErrorInvalidNonce, unknownEvents.get(0));
        // The test asserts that launching again a flow that has already ended returns false.
        assertFalse(unknown.launch(controller.get()));
    }

    /**
     * Read by the fake server's handler on each request, so each step sets it before calling. The
     * empty starting value sends a response with no body.
     */
    private static String reply = "";

    /**
     * Calls the verifier with signature "sig" and nonce 7. A null callback value becomes the
     * string "null" so assertEquals can compare it and the wait sees a result.
     */
    private static Object verify(String signedData) throws Exception {
        final List<Object> out = new ArrayList<>();
        PurchaseVerifier.verifyPurchase(new ResultCallback<PurchaseVerifier.PurchaseData>() {
            @Override
            public void onResult(PurchaseVerifier.PurchaseData value) {
                out.add(value == null ? "null" : value);
            }
        }, signedData, "sig", 7L);
        waitFor(() -> !out.isEmpty());
        return out.get(0);
    }

    /**
     * Returns the raw result code the verifier derives from the server's reply.
     */
    private static int code() throws Exception {
        final List<Integer> out = new ArrayList<>();
        PurchaseVerifier.requestVerification(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer value) {
                out.add(value);
            }
        }, "{}", "sig", 7L);
        waitFor(() -> !out.isEmpty());
        return out.get(0);
    }

    @Test
    public void verifierAcceptsOnlyCode100WithACompleteReceipt() throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        fake.createContext("/", exchange -> {
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server that no body follows.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        fake.start();
        try {
            // The context "/" answers every path, so the "/api/" prefix and any endpoint below it
            // reach the handler.
            AppConfig.setBaseUrl("http://localhost:" + fake.getAddress().getPort() + "/api/");
            String receipt = "{\"productId\":\"issue_1002\",\"purchaseTime\":5,\"purchaseState\":0}";

            // A null receipt yields null.
            assertEquals("null", verify(null));
            reply = "{\"code\":100}";
            // Code 100 with a receipt that has productId, purchaseTime and purchaseState yields
            // PurchaseData. The same code with only productId yields null.
            Object data = verify(receipt);
            assertEquals("issue_1002", ((PurchaseVerifier.PurchaseData) data).productId);
            assertEquals("null", verify("{\"productId\":\"issue_1002\"}"));
            // Any other code, such as 104, makes verify yield null, while requestVerification
            // passes 104 through. A reply without a code gives -1, and one that is not JSON gives
            // -5.
            reply = "{\"code\":104}";
            assertEquals("null", verify(receipt));
            assertEquals(104, code());
            reply = "{\"message\":\"x\"}";
            assertEquals(-1, code());
            reply = "not json";
            assertEquals(-5, code());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            fake.stop(0);
        }
    }

    @Test
    public void pendingStoreKeepsReceiptsUntilRemoved() throws Exception {
        // A stored value that cannot be parsed loads as an empty list rather than throwing.
        SettingsManager.getInstance().getPreferences().edit().putString("pending_verifications", "garbage").apply();
        assertTrue(PendingVerificationStore.loadPending().isEmpty());

        Purchase purchase = playPurchase("issue_1002", "GPA.3");
        // Adding the same receipt twice keeps two entries. A null product id is kept too and
        // reports isProductEmpty.
        PendingVerificationStore.addPending(purchase, "p1002", 1L);
        PendingVerificationStore.addPending(purchase, "p1002", 1L);
        PendingVerificationStore.addPending(purchase, null, 2L);
        List<PendingVerification> pending = PendingVerificationStore.loadPending();
        assertEquals(3, pending.size());
        assertEquals("p1002", pending.get(0).getProductId());
        assertTrue(pending.get(2).isProductEmpty());

        // Removing the first entry also drops its identical twin: only the nonce-2 entry remains.
        PendingVerificationStore.removePending(pending.get(0));
        pending = PendingVerificationStore.loadPending();
        assertEquals(1, pending.size());
        assertEquals(2L, pending.get(0).getNonce());
        assertNotNull(pending.get(0).getSignedData());
    }
}
