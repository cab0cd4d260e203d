/*
 * Decodes image files on a pool of two threads and hands each result to its listener on the main
 * thread. load first cancels any load under the same key, submits the decode and records its
 * Future under the key. When a decode finishes, it posts back to the main thread, which delivers
 * only if the recorded Future for that key is still this one. A result that is no longer wanted is
 * recycled. All access to the key map runs under its own lock, on both the caller's thread and the
 * main thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Decodes page image files (file: URIs) off the main thread and delivers them on it. A load is known by its key; a
 * new load with the same key replaces the old one, and cancel(key) drops it.
 */
public class BitmapLoader {

    /**
     * Created lazily by getInstance, which is synchronized so that only one instance is built.
     */
    private static BitmapLoader instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the load that is currently wanted for each key. The main-thread check compares
     * identities against it.
     */
    private final Map<String, Future<?>> loads = new HashMap<>();

    public static synchronized BitmapLoader getInstance() {
        if (instance == null) {
            instance = new BitmapLoader();
        }
        return instance;
    }

    public void load(Context context, final String key, final Uri uri, final BitmapLoadListener listener) {
        cancel(key);
        synchronized (loads) {
            // A one-element array lets the runnable refer to its own Future, which exists only
            // after submit returns.
            final Future<?>[] self = new Future<?>[1];
            self[0] = executor.submit(new Runnable() {
                @Override
                public void run() {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel, half of ARGB_8888, and drops alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap = null;
                    BitmapLoadError error = null;
                    try {
                        InputStream in = new FileInputStream(uri.getPath());
                        try {
                            bitmap = BitmapFactory.decodeStream(in, null, options);
                        } finally {
                            in.close();
                        }
                        // decodeStream returns null rather than throwing for data it cannot
                        // decode, so that case is turned into an error here.
                        if (bitmap == null) {
                            error = new BitmapLoadError("Cannot decode " + uri, null);
                        }
                    } catch (Exception e) {
                        error = new BitmapLoadError("Cannot load " + uri, e);
                    }
                    final Bitmap result = bitmap;
                    final BitmapLoadError failure = error;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // This waits for the same lock that load holds while it submits and
                            // stores self[0]. A very fast decode therefore still sees its own
                            // Future in the map.
                            synchronized (loads) {
                                // A cancelled or replaced load delivers nothing.
                                if (loads.get(key) != self[0]) {
                                    // A null result is passed on too; BitmapRecycler ignores null.
                                    BitmapRecycler.recycle(result);
                                    return;
                                }
                                // The key is removed before the listener runs, so a load started
                                // from the callback with the same key is not cancelled by this
                                // entry.
                                loads.remove(key);
                            }
                            if (failure != null) {
                                listener.onError(failure);
                            } else {
                                listener.onLoaded(result, options);
                            }
                        }
                    });
                }
            });
            // The Future is stored while the lock is still held, so the posted check on the main
            // thread cannot run between submit and put.
            loads.put(key, self[0]);
        }
    }

    /**
     * cancel(false) does not interrupt a decode that is already running. That decode still
     * finishes, but the missing map entry makes its delivery drop and recycle the bitmap.
     */
    public void cancel(String key) {
        synchronized (loads) {
            Future<?> load = loads.remove(key);
            if (load != null) {
                load.cancel(false);
            }
        }
    }
}
