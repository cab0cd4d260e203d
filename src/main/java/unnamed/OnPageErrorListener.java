/*
 * Told which page failed and the error that caused the failure.
 */
package unnamed;

public interface OnPageErrorListener {

    void onPageError(int page, Throwable t);
}
