/*
 * Runs the library's issue download jobs against a local BackendServer serving stubs/server/data.
 * setUp points AppConfig at the server and initialises PageDownloader and StorageManager before
 * each test. The tests fetch issue 1001, start its download and poll with await until progress
 * reaches 12: four pages, each with a thumbnail, an overlay and a pdf. The static await and fetch
 * helpers are imported by the other test classes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import standin.BackendServer;

/** The library's jobs on the stand-in backend: download, pause/resume, delete, reopen (clear: AccountMenuTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibraryJobsTest {

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, new File("stubs/server/data"));
        server.start();
        AppConfig.setBaseUrl(server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        PageDownloader.init(app);
        StorageManager.getInstance().initialize(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls condition on the calling thread and idles the main looper between checks, so callbacks
     * posted there run. The 10 ms sleep gives background download threads time. It fails with
     * "timed out" after 20 seconds.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Fetches issue 1001 (free) the way the download button does: order 6. */
    static Issue fetch() throws Exception {
        // A one-element array carries the issue out of the callback. The error callback is null,
        // so a failed fetch only shows as await timing out.
        final Issue[] found = new Issue[1];
        StorageManager.getInstance().getIssueByIdInOrder("1001", 6, new IssueCallback() {
            @Override
            public void onIssueReceived(Issue issue) {
                found[0] = issue;
            }
        }, null);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return found[0] != null;
            }
        });
        return found[0];
    }

    private void awaitComplete(final Issue issue) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // 12 matches the twelve files listed in the first test: three assets for each of
                // four pages.
                return !issue.isDownloading() && issue.getProgress() == 12;
            }
        });
    }

    private File[] files() {
        // listFiles returns null while the issue directory doesn't exist, so that case maps to an
        // empty array.
        File[] files = new File(app.getDir("storage", 0), "1001").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void downloadPublishesProgressAndStoresEveryPageFile() throws Exception {
        Issue issue = fetch();
        final List<String> assets = new ArrayList<>();
        issue.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Only notifications carrying a typed IssueAsset count, recorded as type and page,
                // such as PDF_3. The list is locked because update and the await below touch it
                // from different threads.
                if (arg instanceof IssueAsset && ((IssueAsset) arg).getAssetType() != null) {
                    synchronized (assets) {
                        assets.add(((IssueAsset) arg).getAssetType() + "_" + ((IssueAsset) arg).getPage());
                    }
                }
            }
        });
        issue.startDownload();
        // startDownload marks the issue as downloading at once, before any file arrives.
        assertTrue(issue.isDownloading());
        awaitComplete(issue);
        await(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (assets) {
                    return assets.size() == 12;
                }
            }
        });
        assertTrue(assets.contains("PDF_3"));
        String[] names = new File(app.getDir("storage", 0), "1001").list();
        Arrays.sort(names);
        // Stored names number pages from 0. They are sorted above because the listing order is
        // unspecified.
        assertEquals(Arrays.asList("overlay_0.jpg", "overlay_1.jpg", "overlay_2.jpg", "overlay_3.jpg",
                "pdf_0.pdf", "pdf_1.pdf", "pdf_2.pdf", "pdf_3.pdf",
                "thumbnail_0.jpg", "thumbnail_1.jpg", "thumbnail_2.jpg", "thumbnail_3.jpg"), Arrays.asList(names));
        assertTrue(issue.getStoragePage(3).getPdf().endsWith("pdf_3.pdf"));
    }

    @Test
    public void pauseKeepsFinishedFilesAndResumeCompletes() throws Exception {
        final Issue issue = fetch();
        issue.startDownload();
        issue.stopDownload();
        assertFalse(issue.isDownloading());
        // Gives requests already in flight time to end before the check for leftover .tmp files.
        Thread.sleep(300);
        // requests already running finish or are removed: no partial file stays
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (File f : files()) {
                    if (f.getName().endsWith(".tmp")) return false;
                }
                return true;
            }
        });

        issue.startDownload();
        awaitComplete(issue);
        // Once resumed and complete, the directory holds exactly the 12 files and no temporaries.
        assertEquals(12, files().length);
    }

    @Test
    public void deleteRemovesFilesButKeepsTheIssue() throws Exception {
        Issue issue = fetch();
        issue.startDownload();
        awaitComplete(issue);

        // Deleting resets progress to 0 and removes the directory. After reinitialising,
        // StorageManager must still know the issue.
        issue.removeIssue();
        assertEquals(0, issue.getProgress());
        assertFalse(new File(app.getDir("storage", 0), "1001").exists());
        StorageManager.getInstance().initialize(app);
        assertNotNull(StorageManager.getInstance().getIssue("1001"));
    }

    @Test
    public void reopenedAppFindsIssuesAsTheyWere() throws Exception {
        Issue issue = fetch();
        issue.startDownload();
        awaitComplete(issue);

        StorageManager.getInstance().initialize(app);
        Issue reopened = StorageManager.getInstance().getIssue("1001");
        // Reinitialising builds new Issue objects from stored data, so identity differs while the
        // checked fields match.
        assertTrue(reopened != issue);
        assertEquals(12, reopened.getProgress());
        assertFalse(reopened.isDownloading());
        assertEquals(4, reopened.getEndPage());
        assertEquals("https://www.publisher.example/share/1001/{page}", reopened.getShareUrl());
        assertTrue(reopened.getStoragePage(0).getThumbnail().endsWith("thumbnail_0.jpg"));
    }
}
