package unnamed;

import android.net.Uri;

/**
 * One file to fetch with a plain GET from uri into the file named by destination.
 */
public class DownloadRequest {

    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }

    private final Uri uri;
    private Uri destination;
    private RetryPolicy retryPolicy;
    private volatile Priority priority = Priority.NORMAL;
    private DownloadListener listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestination(Uri destination) {
        this.destination = destination;
        return this;
    }

    /**
     * May also be called while the request waits in a queue; DownloadQueue.reprioritize applies it.
     */
    public DownloadRequest setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public DownloadRequest setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestination() {
        return destination;
    }

    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    Priority getPriority() {
        return priority;
    }

    DownloadListener getListener() {
        return listener;
    }
}
