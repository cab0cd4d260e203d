/*
 * Notified when a load completes; no data is passed.
 */
package unnamed;

public interface OnLoadCompleteListener {

    void onLoadComplete();
}
