/*
 * Tests StorageManager's issue rules and the download queue against two servers. BackendServer
 * provides issue metadata. A JDK HttpServer answers any path with a small text body, records each
 * path in hits and blocks on the gate semaphore. Draining the gate lets a test hold requests and
 * observe the order the downloader sends them in. tearDown releases permits so no handler stays
 * blocked when the servers stop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LibraryJobsTest.await;

import android.app.Application;
import android.net.Uri;

import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import standin.BackendServer;

/** Library rules: getIssueInOrder order codes, reprioritising, retries, the database round trip. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryRulesTest {

    private BackendServer backend;
    private HttpServer files;
    /**
     * Synchronized because handler threads add to it while the test thread reads it.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /** File requests wait for a permit; /fail-once answers 500 on its first hit, /broken always. */
    private final Semaphore gate = new Semaphore(1000);
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = new BackendServer(0, new File("stubs/server/data"));
        backend.start();
        AppConfig.setBaseUrl(backend.getBaseUrl());
        // Port 0 picks a free port, which url() reads back. The cached pool gives each blocked
        // request its own thread, so held requests don't stop new ones from being recorded.
        files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        files.setExecutor(Executors.newCachedThreadPool());
        files.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // Strips the leading slash so hits hold bare names such as fail-once.
                String path = ex.getRequestURI().getPath().substring(1);
                hits.add(path);
                // The hit is recorded before the wait, so a test can count requests that are still
                // held.
                gate.acquireUninterruptibly();
                // fail-once fails only while its count in hits is 1, which is its first request; a
                // retry sees 2 and gets 200.
                boolean fail = path.equals("broken") || (path.equals("fail-once") && Collections.frequency(hits, path) == 1);
                // The body "file " plus the path lets the retry test check what was written to
                // disk.
                byte[] body = ("file " + path).getBytes("UTF-8");
                ex.sendResponseHeaders(fail ? 500 : 200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        files.start();
        app = RuntimeEnvironment.getApplication();
        PageDownloader.init(app);
        StorageManager.getInstance().initialize(app);
    }

    @After
    public void tearDown() {
        gate.release(1000);
        files.stop(0);
        backend.stop();
    }

    private String url(String path) {
        return "http://localhost:" + files.getAddress().getPort() + "/" + path;
    }

    /**
     * Builds a three-page Magazine. The name "Issue " plus id lets a test tell a template built
     * from the magazine apart from a fetched issue.
     */
    private static Magazine magazine(String id) {
        return AppUtils.fromJson("{\"id\":\"" + id + "\",\"name\":\"Issue " + id + "\",\"end_page\":3}", Magazine.class);
    }

    /** Runs one order and returns the issue, or "error:" + the message. */
    private Object inOrder(Magazine magazine, int order) throws Exception {
        // Either callback fills the slot. A null error message shows up as "error:null".
        final Object[] result = new Object[1];
        StorageManager.getInstance().getIssueInOrder(magazine, order, new IssueCallback() {
            @Override
            public void onIssueReceived(Issue issue) {
                result[0] = issue;
            }
        }, new ResultCallback<String>() {
            @Override
            public void onResult(String message) {
                result[0] = "error:" + message;
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    @Test
    public void orderCodesPickCacheFetchOrTemplate() throws Exception {
        Magazine unpaid = magazine("1002");
        // For unpurchased 1002, order 1 errs with a null message before anything exists, and
        // orders 2 and 7 report it as not purchased. Order 3 returns a template named from the
        // magazine, which order 1 then returns as the same issue.
        assertEquals("error:null", inOrder(unpaid, 1));
        assertEquals("error:This issue has not been purchased.", inOrder(unpaid, 2));
        assertEquals("error:This issue has not been purchased.", inOrder(unpaid, 7));
        Issue template = (Issue) inOrder(unpaid, 3);
        assertEquals("Issue 1002", template.getName());
        assertEquals(template, inOrder(unpaid, 1));

        Issue fetched = (Issue) inOrder(magazine("1001"), 6);
        assertEquals(4, fetched.getEndPage());
        // After reinitialising, the fetched 1001 is found in storage, but the template 1002 was
        // not persisted.
        StorageManager.getInstance().initialize(app);
        assertNull(StorageManager.getInstance().getIssue("1002"));
        assertEquals("Voyager 01/2019", StorageManager.getInstance().getIssue("1001").getName());

        // With the backend down, orders 7 and 5 still return the stored 1001, and order 6 for
        // unknown 1003 fails. The backend is restarted so tearDown has a server to stop.
        backend.stop();
        Issue cached = StorageManager.getInstance().getIssue("1001");
        assertEquals(cached, inOrder(magazine("1001"), 7));
        assertEquals(cached, inOrder(magazine("1001"), 5));
        assertEquals("error:null", inOrder(magazine("1003"), 6));
        backend = new BackendServer(0, new File("stubs/server/data"));
        backend.start();
    }

    @Test
    public void visiblePageIsDownloadedNextAfterReprioritising() throws Exception {
        StringBuilder thumbs = new StringBuilder(), overlays = new StringBuilder(), pdfs = new StringBuilder();
        // Builds one JSON map per asset type, keyed by page numbers 1 to 4, with each value a
        // file-server URL.
        for (int p = 1; p <= 4; p++) {
            String sep = p == 1 ? "" : ",";
            thumbs.append(sep).append("\"").append(p).append("\":\"").append(url("thumbnail_p" + p)).append("\"");
            overlays.append(sep).append("\"").append(p).append("\":\"").append(url("overlay_p" + p)).append("\"");
            pdfs.append(sep).append("\"").append(p).append("\":\"").append(url("pdf_p" + p)).append("\"");
        }
        final Issue issue = StorageManager.getInstance().storeIssue(AppUtils.<Issue>fromJson(
                "{\"id\":\"r1\",\"name\":\"R\",\"end_page\":4,\"preview_service\":{" + thumbs + "},\"overlay_service\":{"
                        + overlays + "},\"pdf_service\":{" + pdfs + "}}", Issue.class));
        // With no permits, every request blocks right after being recorded. The first three are
        // the thumbnails for keys 1 to 3; they are sorted because they arrive concurrently.
        gate.drainPermits();
        issue.startDownload();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return hits.size() == 3;
            }
        });
        List<String> first = new ArrayList<>(hits.subList(0, 3));
        Collections.sort(first);
        assertEquals(Arrays.asList("thumbnail_p1", "thumbnail_p2", "thumbnail_p3"), first);

        // After prioritising page 3 and freeing one permit, the next request must be that page's
        // overlay, ahead of the remaining thumbnail.
        issue.prioritizeDownload(3);
        gate.release();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return hits.size() == 4;
            }
        });
        assertEquals("overlay_p3", hits.get(3));

        // Freeing all permits lets the rest finish, and progress ends at 12 as for issue 1001.
        gate.release(1000);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !issue.isDownloading() && issue.getProgress() == 12;
            }
        });
        assertTrue(new File(app.getDir("storage", 0), "r1/pdf_2.pdf").exists());
    }

    @Test
    public void downloadWithNothingLeftToFetchEndsAtOnce() throws Exception {
        // one page without an overlay: once its thumbnail and pdf are stored, no file is left
        final Issue issue = StorageManager.getInstance().storeIssue(AppUtils.<Issue>fromJson(
                "{\"id\":\"n1\",\"name\":\"N\",\"end_page\":1,\"preview_service\":{\"1\":\"" + url("thumbnail_n1")
                        + "\"},\"pdf_service\":{\"1\":\"" + url("pdf_n1") + "\"}}", Issue.class));
        // Synchronized because the observer can run off the test thread.
        final List<Object> stored = Collections.synchronizedList(new ArrayList<>());
        issue.addObserver(new Observer() {
            public void update(Observable o, Object arg) {
                if (arg instanceof IssueAsset && ((IssueAsset) arg).getAssetType() != null) {
                    stored.add(arg);
                }
            }
        });
        issue.startDownload();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // A thumbnail and a pdf are all this page has, since it has no overlay.
                return stored.size() == 2;
            }
        });
        // A second start with nothing left must end at once, so isDownloading is already false
        // when it returns.
        issue.startDownload();
        assertFalse(issue.isDownloading());
    }

    /**
     * Runs one request through a fresh DownloadQueue and returns the outcome and the error code.
     * The outcome is 1 for success and 2 for failure, with 0 while pending. The queue is released
     * after either result.
     */
    private int[] download(String path, File destination, int retries) throws Exception {
        final int[] outcome = {0, 0};
        DownloadQueue queue = new DownloadQueue();
        ArrayList<DownloadRequest> requests = new ArrayList<>();
        // The second argument is the retry count: the test below expects retries plus one requests
        // in all.
        requests.add(new DownloadRequest(Uri.parse(url(path)))
                .setRetryPolicy(new RetryPolicy(2000, retries, 1f))
                .setDestination(Uri.fromFile(destination))
                .setListener(new DownloadListener() {
                    public void onSuccess(DownloadRequest request) {
                        outcome[0] = 1;
                    }

                    public void onFailure(DownloadRequest request, int errorCode, String errorMsg) {
                        outcome[0] = 2;
                        outcome[1] = errorCode;
                    }

                    public void onProgress(DownloadRequest request, long total, long done, int percent) {
                    }
                }));
        queue.enqueue(requests);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return outcome[0] != 0;
            }
        });
        queue.release();
        return outcome;
    }

    @Test
    public void failedRequestIsRetriedUntilThePolicyGivesUp() throws Exception {
        File file = new File(app.getCacheDir(), "retry.tmp");
        // fail-once answers 500, then 200, so one retry succeeds with two hits, and the file holds
        // the body of the second response.
        assertEquals(1, download("fail-once", file, 1)[0]);
        assertEquals(2, Collections.frequency(hits, "fail-once"));
        assertEquals("file fail-once", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

        // broken always fails. With two retries it is requested three times before failure is
        // reported.
        int[] outcome = download("broken", file, 2);
        assertEquals(2, outcome[0]);
        assertNotEquals(1008, outcome[1]);
        assertEquals(3, Collections.frequency(hits, "broken"));
    }

    @Test
    public void databaseRoundTripKeepsEveryColumn() throws Exception {
        // The JSON sets each field the checks below read. applyServiceUrls runs before storing so
        // that getDownloadPage(0) later resolves to preview_service key 1.
        Issue issue = AppUtils.fromJson("{\"id\":\"d1\",\"name\":\"D\",\"end_page\":2,\"xform_capable\":true,"
                + "\"publish_date\":\"2019-03-01\",\"page_width\":595,\"page_height\":842,\"bookmark\":{\"page\":2},"
                + "\"share_url\":\"https://s.example/{page}\",\"asset_version\":3,\"preview_service\":{\"1\":\"http://x/t1\"},"
                + "\"dynamic_content\":[{\"id\":\"dc\",\"placement_type\":\"startpage\",\"page\":2}]}", Issue.class);
        issue.applyServiceUrls();
        issue.setXFormHotspotsJson("[{\"id\":\"h1\",\"type\":5,\"link\":\"2\"}]");
        issue.setProgress(1);
        StorageManager.getInstance().storeIssue(issue);

        // Reinitialising reloads from the database, so every check below reads persisted values.
        // isDownloading comes back false although progress was set to 1.
        StorageManager.getInstance().initialize(app);
        Issue back = StorageManager.getInstance().getIssue("d1");
        assertEquals("D", back.getName());
        assertEquals(2, back.getEndPage());
        assertTrue(back.isXFormCapable());
        assertEquals("2019-03-01", back.getPublishDate());
        assertEquals(842, back.getPageHeight());
        assertEquals(2, back.getBookmark().getPage());
        assertEquals("https://s.example/{page}", back.getShareUrl());
        assertEquals(3, back.getAssetVersion());
        assertEquals(issue.getLastTimeRead(), back.getLastTimeRead());
        assertEquals("http://x/t1", back.getDownloadPage(0).getThumbnail());
        assertEquals("startpage", back.getDynamicContentForPage(2).get(0).getType());
        assertEquals("h1", back.getXFormHotspots().get(0).getId());
        assertFalse(back.isDownloading());
    }

    @Test
    public void issuesUnreadForAWeekLoseTheirFiles() throws Exception {
        Issue stale = AppUtils.fromJson("{\"id\":\"s1\",\"end_page\":1}", Issue.class);
        // Last read eight days ago, in seconds, which is more than a week.
        stale.setLastTimeRead(System.currentTimeMillis() / 1000L - 8 * 24 * 3600);
        StorageManager.getInstance().storeIssue(stale);
        final File dir = new File(app.getDir("storage", 0), "s1");
        dir.mkdirs();
        new File(dir, "thumbnail_0.jpg").createNewFile();

        // initialize starts the cleanup. The directory disappears without further calls, so await
        // polls for it.
        StorageManager.getInstance().initialize(app);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !dir.exists();
            }
        });
    }
}
