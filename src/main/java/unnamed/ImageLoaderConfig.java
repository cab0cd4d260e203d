package unnamed;

import android.content.Context;

import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import okhttp3.OkHttpClient;

/**
 * Fresco's image pipeline set up on the app's one HTTP client, so images go out with its headers.
 */
public final class ImageLoaderConfig {

    public static ImagePipelineConfig.Builder create(Context context, OkHttpClient client) {
        return OkHttpImagePipelineConfigFactory.newBuilder(context, client);
    }
}
