package unnamed;

import java.io.File;

/**
 * Progress sink for page downloads. done marks the last call for a download run.
 */
public interface FileCallback {
    /**
     * Receive a downloaded file together with the number of files downloaded so far
     *
     * @param downloadedCount Number of files downloaded so far
     * @param file The file, will be null if an error has occurred
     * @param done Is the download finished?
     */
    void onFileReady(int downloadedCount, File file, boolean done);
}
