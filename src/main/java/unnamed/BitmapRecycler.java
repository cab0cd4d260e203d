/*
 * Recycles a bitmap unless it is null or already recycled, so repeated calls do nothing.
 */
package unnamed;

import android.graphics.Bitmap;

public final class BitmapRecycler {

    private BitmapRecycler() {}

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
