package unnamed;

/**
 * Outcome of one DownloadRequest: exactly one onSuccess (destination complete) or one onFailure
 * (error code 1008 = cancelled). Called on a download thread.
 */
public interface DownloadListener {
    void onSuccess(DownloadRequest request);

    void onFailure(DownloadRequest request, int errorCode, String errorMsg);

    void onProgress(DownloadRequest request, long totalBytes, long downloadedBytes, int progress);
}
