/*
 * Drives each ServerApi call over real HTTP, through AppConfig's client, against a local
 * BackendServer that serves files from stubs/server/data. Every test starts its own server on a
 * free port, points AppConfig's base URL at it and sets the device header, so state such as
 * bookmarks is kept per device id. Results come back on the main looper, and the Result helper
 * pumps that looper until its callback has run. The tests cover success paths, refusals that the
 * server answers with codes, and failures from bad replies, closed ports and cancelled calls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valnomex.whitelabel.managers.issue.model.SearchInMagazineModel;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormArticle;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BackendServer;

/** Each ServerApi call against the stand-in backend, through AppConfig. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerApiTest
{
	private BackendServer server;

	/**
	 * Port 0 lets the system choose a free port, so getBaseUrl is read only after start. AppConfig
	 * is static and shared by all tests, so it is set up again before each one, including the
	 * device header that a test may change.
	 */
	@Before
	public void startServer() throws Exception
	{
		server = new BackendServer(0, new File("stubs/server/data"));
		server.start();
		AppConfig.init();
		AppConfig.setBaseUrl(server.getBaseUrl());
		AppConfig.setHeader("X_VALNOMEX_ANDROID_DEVICE_ID", "device-a");
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Collects one callback value, waiting on the main looper where AppConfig delivers it. */
	static class Result<T> implements ResultCallback<T>
	{
		/**
		 * value keeps whatever was delivered, including null, and called tells a null result apart
		 * from no result at all.
		 */
		T value;
		boolean called;

		@Override
		public void onResult(T value)
		{
			// The callback must arrive on the main thread, which is where the app touches views.
			assertTrue(Looper.myLooper() == Looper.getMainLooper());
			this.value = value;
			called = true;
		}

		T await()
		{
			// Pumps the main looper for up to 10 seconds, since the response is handled on
			// OkHttp's threads and the result is posted back; the assertion fails the test when
			// nothing came.
			long end = System.currentTimeMillis() + 10000;
			while (!called && System.currentTimeMillis() < end)
			{
				shadowOf(Looper.getMainLooper()).idle();
				Thread.yield();
			}
			assertTrue("no callback", called);
			return value;
		}
	}

	@Test
	public void settingsAndStoreWithCategoryPages()
	{
		Result<ResultResponse<AppSettings>> settings = new Result<>();
		ServerApi.fetchSettings(settings);
		assertTrue(settings.await().isSuccess());
		// The settings reply reaches the typed result, down to the feedback button's label.
		assertEquals("Feedback", settings.value.getResult().getFeedbackButtonLabel());

		Result<ResultResponse<StoreObject>> store = new Result<>();
		ServerApi.fetchStore(store);
		List<Category> categories = store.await().getResult().getCategories();
		assertEquals(2, categories.size());
		Category travel = categories.get(0);
		assertEquals(travel.getId(), travel.getName());
		// the store holds the first three pages of 2
		assertEquals(6, travel.getMagazines().size());

		// the next URL is absolute and passes through as it is
		Result<CategoryResponse> next = new Result<>();
		// travel's next URL goes in unchanged. The reply's first issue is 1007, and its empty next
		// URL marks the last page.
		ServerApi.fetchCategory(travel.getNextUrl(), next);
		assertTrue(next.await().isSuccess());
		assertEquals("1007", next.value.getCategory().getMagazines().get(0).getId());
		assertTrue(next.value.getCategory().getNextUrl().isEmpty());

		Result<CategoryResponse> missing = new Result<>();
		// An unknown category comes back as a failed response rather than as a missing callback.
		ServerApi.fetchCategory("category/index?id=nope", missing);
		assertFalse(missing.await().isSuccess());
	}

	@Test
	public void guestAccount() throws Exception
	{
		Result<JSONObject> guest = new Result<>();
		ServerApi.createGuestAccount(guest);
		// The guest account reply is raw JSON with a code of 100 and a non-empty token.
		assertEquals(100, guest.await().getInt("code"));
		assertFalse(guest.value.getString("token").isEmpty());
	}

	@Test
	public void issueWithPageUrlsAndBookmarkPerDevice()
	{
		// postBookmark takes no callback, so the loop below refetches until the stored page reads
		// 3, giving up after 50 tries.
		ServerApi.postBookmark("1001", 3);
		Result<IssueResponse> issue = new Result<>();
		// requests may overlap: wait until the bookmark has been stored
		for (int i = 0; i < 50 && (issue.value == null || issue.value.getResponse().getBookmark().getPage() != 3); i++)
		{
			issue = new Result<>();
			ServerApi.findIssueById(issue, "1001", true, true);
			issue.await();
		}
		assertEquals(3, issue.value.getResponse().getBookmark().getPage());
		assertEquals(4, issue.value.getResponse().getEndPage());

		// Bookmarks are kept per device id, so the other device sees page 1 for the same issue.
		AppConfig.setHeader("X_VALNOMEX_ANDROID_DEVICE_ID", "device-b");
		Result<IssueResponse> other = new Result<>();
		ServerApi.findIssueById(other, "1001", true, true);
		assertEquals(1, other.await().getResponse().getBookmark().getPage());

		// a paid issue not bought: refused with a message to show
		Result<IssueResponse> paid = new Result<>();
		ServerApi.findIssueById(paid, "1002", true, true);
		assertFalse(paid.await().isSuccess());
		assertFalse(paid.value.getMessage().isEmpty());
	}

	@Test
	public void xFormContent()
	{
		Result<GenericResponse<List<HotItem>>> hot = new Result<>();
		Result<GenericResponse<List<XFormArticle>>> articles = new Result<>();
		Result<GenericResponse<List<XFormCategory>>> categories = new Result<>();
		// One call fills three callbacks, one for each kind of content in the issue.
		ServerApi.fetchXForm(hot, articles, categories, "1001");
		assertEquals(3, hot.await().getResponse().size());
		assertEquals(3, articles.await().getResponse().size());
		assertEquals(2, categories.await().getResponse().size());

		Result<GenericResponse<List<HotItem>>> unknown = new Result<>();
		// An unknown issue needs only the hot items callback, the others may be null, and code 105
		// comes back.
		ServerApi.fetchXForm(unknown, null, null, "9999");
		assertEquals(105, unknown.await().getCode());
	}

	@Test
	public void searches()
	{
		Result<SearchResponse> search = new Result<>();
		// The keyword finds one magazine, with page 2 as its first match.
		ServerApi.fetchSearch(search, "coast", 10);
		assertEquals(1, search.await().getMagazines().size());
		assertEquals(2, search.value.getMagazines().get(0).getPage());

		Result<SearchResponse> none = new Result<>();
		ServerApi.fetchSearch(none, "zeppelin", 10);
		// A term with no hits still succeeds, with an empty list.
		assertTrue(none.await().isSuccess());
		assertTrue(none.value.getMagazines().isEmpty());

		Result<GenericResponse<SearchInMagazineModel>> inIssue = new Result<>();
		ServerApi.searchInMagazine(inIssue, "1001", "lighthouse");
		assertTrue(inIssue.await().isSuccess());
		assertEquals("a2", inIssue.value.getResponse().getTitleMatches().get(0).getArticleId());
		assertEquals("3", inIssue.value.getResponse().getTextMatches().get(0).getPage());

		// an empty term is refused before any request
		Result<GenericResponse<SearchInMagazineModel>> empty = new Result<>();
		// The call returns null instead of an OkHttp Call and has already delivered
		// CODE_INVALID_ARGUMENT, so value is read without awaiting.
		assertNull(ServerApi.searchInMagazine(empty, "1001", ""));
		assertEquals(GenericResponse.CODE_INVALID_ARGUMENT, empty.value.getCode());
	}

	@Test
	public void purchases()
	{
		Result<NonceResponse> nonce = new Result<>();
		ServerApi.makeNonce(nonce, "b1002");
		// A nonce is issued for the product id.
		assertNotNull(nonce.await().getNonce());

		// the checkout refuses every receipt
		Result<String> checkout = new Result<>();
		ServerApi.verifyPurchase(checkout, "{\"orderId\":\"1\"}", "sig", nonce.value.getNonce());
		// The reply is passed on as a raw string, and code 104 in it marks the refusal.
		assertTrue(checkout.await().contains("\"code\":104"));

		Result<Boolean> paid = new Result<>();
		// Unlocking fails for the priced issue and succeeds for the free one.
		ServerApi.unlockFreeIssue(paid, "p1002");
		assertFalse(paid.await());

		Result<Boolean> free = new Result<>();
		ServerApi.unlockFreeIssue(free, "p1001");
		assertTrue(free.await());

		Result<NonceResponse> owned = new Result<>();
		ServerApi.makeNonce(owned, "b1001");
		// Asking for a nonce for this issue gives code 102 and no success.
		assertEquals(102, owned.await().getCode());
		assertFalse(owned.value.isSuccess());
	}

	@Test
	public void failedRequestsAndBadReplies() throws Exception
	{
		// a reply that is not JSON
		AppConfig.setBaseUrl(server.getBaseUrl() + "files/");
		// Under the new base URL the server answers with something other than JSON, which the
		// parser turns into CODE_INVALID.
		Result<NonceResponse> invalid = new Result<>();
		ServerApi.makeNonce(invalid, "b1002");
		assertEquals(NonceResponse.CODE_INVALID, invalid.await().getCode());

		// no server on that port
		int port;
		// The socket only reserves a free port and is closed at once, so nothing listens there and
		// the connection is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		AppConfig.setBaseUrl("http://localhost:" + port + "/api/v11/");
		Result<NonceResponse> failed = new Result<>();
		ServerApi.makeNonce(failed, "b1002");
		// A refused connection gives CODE_FAILED, the store call reports no success, and fetchHtml
		// gives an empty string rather than an error.
		assertEquals(NonceResponse.CODE_FAILED, failed.await().getCode());
		Result<ResultResponse<StoreObject>> store = new Result<>();
		ServerApi.fetchStore(store);
		assertFalse(store.await().isSuccess());
		Result<String> html = new Result<>();
		AppConfig.fetchHtml("WebView", AppConfig.resolve("user/login"), html, null);
		assertEquals("", html.await());
	}

	@Test
	public void pingHandsItsConnectionBack() throws Exception
	{
		// The pool belongs to AppConfig's own OkHttp client, which ping uses; evicting first makes
		// the count start at 0.
		okhttp3.ConnectionPool pool = AppConfig.getConfig().connectionPool();
		pool.evictAll();
		ServerApi.ping(server.getBaseUrl() + "settings/index");
		long end = System.currentTimeMillis() + 5000;
		// One idle connection within 5 seconds means ping closed its response, since OkHttp
		// returns a connection to the pool only once its body is released.
		while (pool.idleConnectionCount() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(1, pool.idleConnectionCount());
	}

	@Test
	public void noActiveNetworkIsNoNetwork()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's default connectivity shadow reports an active network.
		assertTrue(ServerApi.isNetworkAvailable(app));
		// airplane mode
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(ServerApi.isNetworkAvailable(app));
	}

	@Test
	public void loginPageAndCancelledCall() throws Exception
	{
		Result<String> html = new Result<>();
		AppConfig.fetchHtml("WebView", AppConfig.resolve("user/login"), html, null);
		// The login page's HTML reaches the callback as a string.
		assertTrue(html.await().contains("KD="));

		Result<ResultResponse<StoreObject>> store = new Result<>();
		Call call = ServerApi.fetchStore(store);
		// After cancelling, the 300 ms sleep and a drained looper give any late callback its
		// chance to run, and none must come.
		call.cancel();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(store.called);
	}
}
