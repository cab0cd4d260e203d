/*
 * Downloads the missing thumbnail, overlay and PDF files of an issue's pages into a private
 * per-issue directory and reports each finished file through a FileCallback. init must run first
 * to set the shared cacheDir; start then builds one PageDownloadTask per page, gathers their
 * requests into a DownloadQueue and sets pendingCount to the number of requests. Each request's
 * listener decrements pendingCount, counts failures, renames the finished ".tmp" file and calls
 * onFileDownloaded, which reports progress and clears the queue once nothing is pending.
 * prioritize reorders pending requests around a viewed page, and release or clear cancel the work.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import com.valnomex.whitelabel.managers.issue.model.Page;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class PageDownloader {

    private Issue issue;
    private FileCallback callback;

    /**
     * Both counters are replaced by start, so they are null until the first start; the listeners
     * built in start are the only writers.
     */
    private AtomicInteger pendingCount;
    private AtomicInteger failedCount;
    private DownloadQueue queue;
    private ArrayList<PageDownloadTask> tasks;

    /**
     * Static and shared by every instance, set only by init; getEntryDir and deleteCachedFiles use
     * it without a null check, so init must run before them.
     */
    private static File cacheDir;

    public PageDownloader(Issue issue, FileCallback callback) {
        this.issue = issue;
        this.callback = callback;
        cleanTempFiles(); // Clear previously failed downloads
    }

    public static void init(Context context) {
        cacheDir = context.getDir("storage", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that reports from listener callbacks reach the FileCallback one at a time.
     */
    private synchronized void onFileDownloaded(final File file) {
        if (callback != null) {
            // Assumes three files per page and counts everything not pending or failed as
            // downloaded, including files never requested because they were already stored.
            // Example: endPage 10 gives 30; with 4 pending and 2 failed the callback gets 24.
            int totalFiles = issue.getEndPage() * 3;
            int pendingFiles = pendingCount.get();
            int downloadedFiles = totalFiles - (failedCount.get() + pendingFiles);

            // When done, clear cancels and releases the queue and drops the tasks.
            boolean done = pendingFiles == 0;

            this.callback.onFileReady(downloadedFiles, file, done);

            if (done)
                clear();
        }
    }


    /**
     * One listener per destination file, so the rename or delete in its callbacks acts on that
     * file only.
     */
    private DownloadListener createDownloadListener(final File fileToDownload) {
        return new DownloadListener() {
            @Override
            public void onSuccess(DownloadRequest request) {

                // Single file download done
                pendingCount.decrementAndGet();

                // Check if the downloaded file should be renamed
                if(fileToDownload.getName().endsWith(".tmp")) {
                    String realFileName = fileToDownload.getName();
                    // Strips the four-character ".tmp" suffix, e.g. "pdf_3.pdf.tmp" becomes
                    // "pdf_3.pdf".
                    realFileName = realFileName.substring(0, realFileName.length() - 4);
                    File realFile = new File(fileToDownload.getParent(), realFileName);
                    boolean success = fileToDownload.renameTo(realFile);
                    // A failed rename counts and is reported as a failed file.
                    if(!success) {
                        failedCount.incrementAndGet();
                        if(!fileToDownload.delete())
                            Logger.logError("Failed to remove temporary file after failing to rename it: " + fileToDownload.getAbsolutePath());
                        onFileDownloaded(null);
                    } else
                        onFileDownloaded(realFile);
                } else
                    onFileDownloaded(fileToDownload);
            }

            @Override
            public void onFailure(DownloadRequest request, int errorCode, String errorMsg) {

                // Delete the failed file
                fileToDownload.delete();

                // Single file download is failed
                pendingCount.decrementAndGet();
                failedCount.incrementAndGet();

                // Report the failure unless the download was cancelled
                if (errorCode != DownloadQueue.ERROR_DOWNLOAD_CANCELLED) {
                    onFileDownloaded(null);
                }
            }

            @Override
            public void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress) {

            }
        };
    }

    /**
     * Clears when there is no issue or a download is running, then resets the flag so start can
     * run again.
     */
    public void release() {
        if (this.issue == null || this.issue.isDownloading()) {
            clear();
            if(this.issue != null)
                this.issue.setDownloading(false);
        }
    }

    /**
     * page is matched against pageIndex, the download page's number rather than the loop index.
     * Example: page 5 makes page 5 IMMEDIATE, pages 4 and 6 HIGH and the rest LOW; thumbnails keep
     * their priority because setPriority skips them.
     */
    public synchronized void prioritize(final int page) {
        if (tasks != null && tasks.size() != 0) {
            for (PageDownloadTask p : tasks) {
                if (p.pageIndex == page)
                    p.setPriority(DownloadRequest.Priority.IMMEDIATE);
                else if (p.pageIndex == page - 1)
                    p.setPriority(DownloadRequest.Priority.HIGH);
                else if (p.pageIndex == page + 1)
                    p.setPriority(DownloadRequest.Priority.HIGH);
                else
                    p.setPriority(DownloadRequest.Priority.LOW);
            }
            if (queue != null)
                queue.reprioritize();
        }
    }

    /**
     * Setting queue to null makes the next start create a fresh DownloadQueue.
     */
    protected void clear() {
        if(tasks != null) {
            tasks.clear();
            tasks = null;
        }
        if(queue != null) {
            queue.cancel();
            queue.release();
            queue = null;
        }
    }

    /**
     * Matches cache entries whose name up to the first "_" is the issue id, so both the plain and
     * the version-suffixed directories from getEntryDir are removed.
     */
    public void deleteCachedFiles() {
        if (issue != null) {
            File[] files = PageDownloader.cacheDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String fileName = pathname.getName();
                    String issueId = fileName.split("_")[0];
                    return issueId.equals(issue.getId());
                }
            });

            for (File pathname : files) {
                if (pathname != null && pathname.exists()) {
                    AppUtils.deleteRecursive(pathname);
                }
            }
        }
    }

    /**
     * Deletes leftover ".tmp" files from each matching issue directory so those files are
     * requested again; any exception is only logged, which keeps the constructor from failing.
     */
    public void cleanTempFiles() {
        if(this.issue == null)
            return;
        try {
            if (cacheDir != null) {
                // Clean previous failed downloads accordingly
                File[] cachedFiles = cacheDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String fileName = file.getName();
                        String issueId = fileName.split("_")[0];
                        return issueId.equals(issue.getId());
                    }
                });
                for(File f : cachedFiles) {
                    if(f != null && f.exists() && f.isDirectory()) {
                        for (File fileToClean : f.listFiles()) {
                            if(fileToClean != null && fileToClean.getName().endsWith(".tmp"))
                                fileToClean.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logDebug(e);
        }
    }

    /**
     * Does nothing without an issue or while it is already downloading.
     */
    public void start() {
        if (issue != null && !issue.isDownloading()) {
            if (this.queue == null) {
                this.queue = new DownloadQueue();
            }
            this.pendingCount = new AtomicInteger();
            this.failedCount = new AtomicInteger();

            // Create issue directory if not exists
            File issueDir = getEntryDir();
            // The result of mkdirs is ignored because the directory may already exist.
            issueDir.mkdirs();
            // Download flag
            issue.setDownloading(true);

            tasks = new ArrayList<>(issue.getEndPage());

            final ArrayList<DownloadRequest> requests = new ArrayList<>();

            // Runs before any getDownloadPage call in the loop below.
            issue.applyServiceUrls();

            // Enqueue requested pages
            for (int i = 0; i < issue.getEndPage(); i++) {

                Page storagePage = issue.getStoragePage(i);
                Page downloadPage = issue.getDownloadPage(i);

                PageDownloadTask task = new PageDownloadTask(i, issueDir, storagePage, downloadPage);

                task.enqueue(requests);

                tasks.add(task);
            }

            // Set before the requests are queued, so a listener firing early decrements a counter
            // that already holds the full count.
            pendingCount.set(requests.size());

            this.queue.enqueue(requests);
            // With every file already stored no listener runs, so the download ends here.
            if (requests.isEmpty())
                onFileDownloaded(null);
        }

    }

    /**
     * An asset version above 1 adds a suffix: id "42" with version 3 gives "42_3", version 1 gives
     * "42".
     */
    public File getEntryDir() {
        if(issue.getAssetVersion() > 1)
            return new File(cacheDir, issue.getId() + "_" + issue.getAssetVersion());
        return new File(cacheDir, issue.getId());
    }

    /**
     * Builds a request only for a file the stored page lacks and the download page offers; pIdx
     * names the files while pageIndex holds the page number used by prioritize.
     */
    class PageDownloadTask {
        public DownloadRequest thumbnailRequest = null;
        public DownloadRequest overlayRequest = null;
        public DownloadRequest pdfRequest = null;
        public int pageIndex;

        PageDownloadTask(int pIdx, File issueDir, Page storagePage, Page downloadPage) {

            pageIndex = downloadPage.getNumber();

            if (storagePage.getThumbnail() == null && downloadPage.getThumbnail() != null) {
                // The ".tmp" suffix marks incomplete files for cleanTempFiles and the rename in
                // the listener; Locale.UK keeps the formatted index in ASCII digits.
                File thumbnailFile = new File(issueDir, String.format(Locale.UK, "thumbnail_%d.jpg.tmp", pIdx));
                // Thumbnails start at NORMAL priority, while overlays and PDFs start at LOW and
                // get different retry settings.
                thumbnailRequest = new DownloadRequest(Uri.parse(downloadPage.getThumbnail()))
                        .setRetryPolicy(new RetryPolicy(5000, 5, 1.0F))
                        .setDestination(Uri.fromFile(thumbnailFile))
                        .setPriority(DownloadRequest.Priority.NORMAL)
                        .setListener(createDownloadListener(thumbnailFile));
            }

            if (storagePage.getOverlay() == null && downloadPage.getOverlay() != null) {
                File overlayFile = new File(issueDir, String.format(Locale.UK, "overlay_%d.jpg.tmp", pIdx));
                overlayRequest = new DownloadRequest(Uri.parse(downloadPage.getOverlay()))
                        .setRetryPolicy(new RetryPolicy(10000, 5, 1.0F))
                        .setDestination(Uri.fromFile(overlayFile))
                        .setPriority(DownloadRequest.Priority.LOW)
                        .setListener(createDownloadListener(overlayFile));
            }

            if (storagePage.getPdf() == null && downloadPage.getPdf() != null) {
                File pdfFile = new File(issueDir, String.format(Locale.UK, "pdf_%d.pdf.tmp", pIdx));
                pdfRequest = new DownloadRequest(Uri.parse(downloadPage.getPdf()))
                        .setRetryPolicy(new RetryPolicy(20000, 5, 1.0F))
                        .setDestination(Uri.fromFile(pdfFile))
                        .setPriority(DownloadRequest.Priority.LOW)
                        .setListener(createDownloadListener(pdfFile));
            }
        }

        /**
         * Adds the existing requests in thumbnail, overlay, PDF order.
         */
        void enqueue(ArrayList<DownloadRequest> list) {
            if (thumbnailRequest != null) {
                list.add(thumbnailRequest);
            }

            if (overlayRequest != null) {
                list.add(overlayRequest);
            }

            if (pdfRequest != null) {
                list.add(pdfRequest);
            }
        }

        /**
         * Leaves the thumbnail request at its initial priority.
         */
        void setPriority(DownloadRequest.Priority priority) {
            if (overlayRequest != null)
                overlayRequest.setPriority(priority);

            if (pdfRequest != null)
                pdfRequest.setPriority(priority);
        }
    }
}
