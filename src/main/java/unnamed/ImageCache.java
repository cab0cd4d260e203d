package unnamed;

/**
 * Memory budget in bytes for decoded images, set once at start.
 */
public final class ImageCache {

    private static int maxSize;

    public static void setMaxSize(int bytes) {
        maxSize = bytes;
    }
}
