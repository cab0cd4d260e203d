/*
 * Runs a fixed set of daemon threads that each take one request, then download it, retrying with a
 * fresh OkHttp call per attempt. One lock, the waiting list's monitor, guards the waiting list,
 * the running map and the released flag. cancel() fails the waiting requests itself. For running
 * requests it aborts their calls and removes them from the map, and each download thread then
 * reports the cancellation when it sees its key gone. release() makes idle threads return from
 * take() with null.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads requests over OkHttp on a few threads. A free thread always takes the waiting request
 * of the highest priority (oldest first among equals), so a priority changed while waiting counts
 * at the next start. Failed attempts are repeated as the request's RetryPolicy allows.
 */
public class DownloadQueue {

    /**
     * Reported when all allowed attempts failed without a cancel.
     */
    static final int ERROR_HTTP_DATA_ERROR = 1004;
    /**
     * Reported when cancel() removed the request, whether it was waiting or running.
     */
    static final int ERROR_DOWNLOAD_CANCELLED = 1008;

    private static final int THREAD_COUNT = 3;

    private final OkHttpClient client = new OkHttpClient();
    private final ArrayList<DownloadRequest> waiting = new ArrayList<>();
    /**
     * Keys are the requests still wanted. The value is null from take() until the first call is
     * built. A key that disappears means cancel() ran.
     */
    private final Map<DownloadRequest, Call> running = new HashMap<>();
    private final ArrayList<Thread> threads = new ArrayList<>();
    /**
     * Read and written only under the waiting lock. Once true, take() returns null even if
     * requests remain.
     */
    private boolean released;

    public DownloadQueue() {
        for (int i = 0; i < THREAD_COUNT; i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "DownloadQueue-" + i);
            // Daemon threads do not keep the process alive if release() is never called.
            thread.setDaemon(true);
            threads.add(thread);
            thread.start();
        }
    }

    public void enqueue(ArrayList<DownloadRequest> requests) {
        synchronized (waiting) {
            waiting.addAll(requests);
            // Wakes every thread blocked in take(). Only threads that find the list non-empty
            // proceed.
            waiting.notifyAll();
        }
    }

    /**
     * Applies priorities changed with DownloadRequest.setPriority to the waiting requests.
     */
    public void reprioritize() {
        // take() reads each request's priority at the moment it picks, so no reordering is needed.
        // This call only wakes threads waiting in take().
        synchronized (waiting) {
            waiting.notifyAll();
        }
    }

    /**
     * Stops every waiting and running request; each reports onFailure with 1008.
     */
    public void cancel() {
        ArrayList<DownloadRequest> cancelled;
        synchronized (waiting) {
            cancelled = new ArrayList<>(waiting);
            waiting.clear();
            // Calls are aborted but their requests are not notified here. Each download thread
            // sees its key missing and reports 1008 itself.
            for (Call call : running.values()) {
                if (call != null) {
                    call.cancel();
                }
            }
            running.clear();
        }
        // Listeners are called outside the lock, so their code cannot block the download threads
        // or deadlock on the queue.
        for (DownloadRequest request : cancelled) {
            request.getListener().onFailure(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
        }
    }

    /**
     * Ends the download threads; the queue takes no more requests.
     */
    public void release() {
        synchronized (waiting) {
            released = true;
            waiting.notifyAll();
        }
        // Shuts OkHttp's own executor and closes pooled connections. A download thread in the
        // middle of a request still finishes that request.
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    private DownloadRequest take() throws InterruptedException {
        synchronized (waiting) {
            // The loop re-checks after every wake-up, since notifyAll wakes all threads and
            // spurious wake-ups can happen.
            while (!released && waiting.isEmpty()) {
                waiting.wait();
            }
            if (released) {
                return null;
            }
            // A strict greater-than keeps the earliest of equal priorities. For example, with [A
            // NORMAL, B HIGH, C HIGH], B is picked, because IMMEDIATE has the highest ordinal.
            DownloadRequest next = waiting.get(0);
            for (DownloadRequest request : waiting) {
                if (request.getPriority().ordinal() > next.getPriority().ordinal()) {
                    next = request;
                }
            }
            waiting.remove(next);
            // Marks the request as running before the lock is released, so a cancel() from now on
            // reaches it through the running map.
            running.put(next, null);
            return next;
        }
    }

    /**
     * Each thread loops until take() returns null after release() or the thread is interrupted.
     */
    private void work() {
        while (true) {
            DownloadRequest request;
            try {
                request = take();
            } catch (InterruptedException e) {
                return;
            }
            if (request == null) {
                return;
            }
            download(request);
        }
    }

    /**
     * Repeats attempts while the request is still in the running map and the policy allows another
     * try. It calls exactly one of onSuccess or onFailure.
     */
    private void download(DownloadRequest request) {
        RetryPolicy policy = request.getRetryPolicy();
        File destination = new File(request.getDestination().getPath());
        String error;
        while (true) {
            Call call;
            synchronized (waiting) {
                // A cancel() between attempts, or before the first one, ends the loop here and
                // leads to the 1008 report below.
                if (!running.containsKey(request)) {
                    break;
                }
                int timeout = policy.getCurrentTimeout();
                // newBuilder shares the base client's connection pool and dispatcher but applies
                // this attempt's timeout from the policy.
                call = client.newBuilder()
                        .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                        .readTimeout(timeout, TimeUnit.MILLISECONDS)
                        .build()
                        .newCall(new Request.Builder().url(request.getUri().toString()).build());
                // The call is stored under the lock so that cancel() can abort it while it runs.
                running.put(request, call);
            }
            try {
                error = fetch(request, call, destination);
            } catch (IOException e) {
                error = e.toString();
            }
            if (error == null) {
                synchronized (waiting) {
                    running.remove(request);
                }
                request.getListener().onSuccess(request);
                return;
            }
            // An aborted call is never retried. Otherwise policy.retry() decides whether another
            // attempt is allowed.
            if (call.isCanceled() || !policy.retry()) {
                break;
            }
            Logger.logDebug("DownloadQueue", "Retrying " + request.getUri() + ": " + error);
        }
        boolean cancelled;
        synchronized (waiting) {
            // The request is cancelled exactly when cancel() removed its key, whichever way the
            // loop ended.
            cancelled = !running.containsKey(request);
            running.remove(request);
        }
        if (cancelled) {
            request.getListener().onFailure(request, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
        } else {
            request.getListener().onFailure(request, ERROR_HTTP_DATA_ERROR, "Download failed: " + request.getUri());
        }
    }

    /**
     * One attempt; returns null when the destination file is complete, else the reason.
     */
    private String fetch(DownloadRequest request, Call call, File destination) throws IOException {
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body counts as a failed attempt, and the status code
            // is the reason.
            if (!response.isSuccessful() || body == null) {
                return "HTTP " + response.code();
            }
            // contentLength is -1 when the length is unknown, and progress is then reported as -1.
            long total = body.contentLength();
            long done = 0;
            byte[] buffer = new byte[8192];
            // The file is opened without append, so each retry rewrites the destination from the
            // start.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(destination)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Example: total 20000 and done 8192 give 8192*100/20000 = 40. The
                    // multiplication is done in long, so it cannot overflow for large files.
                    request.getListener().onProgress(request, total, done,
                            total > 0 ? (int) (done * 100 / total) : -1);
                }
            }
            // null means success; download() treats any other value as the reason for a failed
            // attempt.
            return null;
        }
    }
}
