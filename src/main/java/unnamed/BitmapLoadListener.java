package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Both methods are called on the main thread.
 */
public interface BitmapLoadListener {

    void onLoaded(Bitmap bitmap, BitmapFactory.Options options);

    void onError(BitmapLoadError error);
}
