package unnamed;

import android.content.Context;
import android.support.multidex.MultiDex;

/**
 * The app's name for the support library's MultiDex.install.
 */
public final class MultiDexInstaller {

    public static void install(Context context) {
        MultiDex.install(context);
    }
}
