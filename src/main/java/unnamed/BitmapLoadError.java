/*
 * Checked error for a page image that failed to load, with an optional cause.
 */
package unnamed;

public class BitmapLoadError extends Exception {

    public BitmapLoadError(String message, Throwable cause) {
        super(message, cause);
    }
}
