package unnamed;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

/**
 * Image loading through Fresco. init(Context, ImagePipelineConfig) sets Fresco up at start; the
 * reader's instance keeps its page-image settings and clears Fresco's caches.
 */
public final class ImageLoader {

    private static ImageLoader instance;

    private ImageConfig config;

    private ImageLoader() {
    }

    public static void init(Context context, ImagePipelineConfig pipelineConfig) {
        Fresco.initialize(context, pipelineConfig);
    }

    public static synchronized ImageLoader init(Context context) {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public static synchronized ImageLoader getInstance() {
        return init(null);
    }

    public void setConfig(ImageConfig config) {
        this.config = config;
    }

    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public void clearDiskCache() {
        Fresco.getImagePipeline().clearDiskCaches();
    }
}
