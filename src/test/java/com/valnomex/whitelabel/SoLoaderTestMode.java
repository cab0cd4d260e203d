package com.valnomex.whitelabel;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric's ApplicationInfo has no nativeLibraryDir, so SoLoader.init (called by
 * Fresco.initialize in MainApplication.onCreate) can't set up; it also can't load Android's .so
 * files on this JVM. Before each application is created this puts SoLoader in its test mode,
 * the setup Fresco documents for JVM tests. Registered in META-INF/services.
 */
public class SoLoaderTestMode implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Class.forName("com.facebook.soloader.SoLoader", true, Thread.currentThread().getContextClassLoader())
                    .getMethod("setInTestMode").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
