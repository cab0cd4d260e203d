package unnamed;

/**
 * Called after the reader's image caches are cleared: asks the VM to reclaim the freed bitmaps.
 */
public final class CacheCleaner {

    public static void clean() {
        System.gc();
    }
}
