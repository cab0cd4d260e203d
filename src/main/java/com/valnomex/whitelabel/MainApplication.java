/*
 * Sets up the app's shared services in onCreate: crash reporting, the image cache size, page
 * downloading, configuration, settings, storage, analytics and the image pipeline. It also builds
 * the device and app request headers. The order matters: settings are initialised before
 * setDeviceHeaders reads them, and AppConfig is initialised before headers are written into it.
 * The image loader is built from AppConfig.getConfig() only after the headers are set. As
 * lifecycle callbacks, it records the latest BaseActivity and counts started activities in static
 * fields, which getCurrentActivity and isInBackground expose.
 */
package com.valnomex.whitelabel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.Locale;

import unnamed.AnalyticsManager;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.CrashReporter;
import unnamed.ImageCache;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.PageDownloader;
import unnamed.SettingsManager;
import unnamed.StorageManager;

public class MainApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    // Static Properties

    private static BaseActivity currentActivity = null;

    /**
     * Counts every started activity, not only BaseActivity subclasses, and goes down on each stop;
     * zero means no activity of the app is visible.
     */
    private static int startedActivityCount = 0;

    // Static Methods

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public static boolean isInBackground() {
        // Also true before the first activity has started.
        return startedActivityCount == 0;
    }

    // Private Methods

    @SuppressLint("HardwareIds")
    private void setDeviceHeaders() {
        // Moves the first_run flag from the older preferences file named "<package>_preferences"
        // into the SettingsManager preferences, and then sets the request headers that describe
        // this device and app.
        String packageName = getPackageName();
        String preferencesName = packageName + "_preferences";
        SharedPreferences oldPreferences = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        // With no old flag, firstRun stays true and nothing is written; the old key is removed
        // after reading, so the move happens at most once.
        boolean firstRun = true;
        if (oldPreferences.contains("first_run")) {
            firstRun = oldPreferences.getBoolean("first_run", true);
            oldPreferences.edit().remove("first_run").apply();
        }

        SettingsManager settings = SettingsManager.getInstance();

        SharedPreferences preferences = settings.getPreferences();
        SharedPreferences.Editor edit = preferences.edit();

        // Only an old false is carried over, and only when the new preferences lack the key.
        if (!preferences.contains("first_run") && !firstRun) {
            edit.putBoolean("first_run", false).apply();
        }

        PackageInfo pInfo;
        String version;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version header and the user agent both carry
            // "Unknown".
            version = "Unknown";
            Logger.logDebug(e);
        }

        AppConfig.setHeader("X_VALNOMEX_DEVICE", "2");
        AppConfig.setHeader("X_VALNOMEX_LOCALE", Locale.getDefault().toString());
        AppConfig.setHeader("X_VALNOMEX_APP_VERSION", version);
        AppConfig.setHeader("X_VALNOMEX_CHANNEL", getString(R.string.whitelabel));
        // For example "com.valnomex.wl.bmwmotorrad/3.10.2"; Locale.UK keeps the format independent
        // of the device locale.
        AppConfig.setHeader("HTTP_USER_AGENT", String.format(Locale.UK, "%s/%s", packageName, version));

        String androidDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AppConfig.setHeader("X_VALNOMEX_ANDROID_DEVICE_ID", androidDeviceId);

        try {
            String hardwareName = Build.MANUFACTURER;

            // "htc" in any case becomes "HTC"; any other manufacturer goes through
            // AppUtils.capitalize.
            if (hardwareName.equalsIgnoreCase("htc")) {
                hardwareName = "HTC";
            } else {
                hardwareName = AppUtils.capitalize(hardwareName);
            }

            if (hardwareName.length() != 0) {
                hardwareName = hardwareName.trim();
            }

            String deviceName = Build.MODEL;
            if (deviceName.length() != 0) {
                deviceName = deviceName.trim();
            }

            String osName = "Android";
            String build = Build.HOST;
            // A build host that is empty or equal to "android" in any case is dropped; otherwise a
            // host "abc" gives the OS name "Android - abc".
            if (TextUtils.isEmpty(build) || build.toLowerCase().equals("android")) {
                build = null;
            }

            if (build != null) {
                osName += " - " + build;
            }

            AppConfig.setHeader("X_VALNOMEX_HARDWARE_NAME", hardwareName);
            AppConfig.setHeader("X_VALNOMEX_DEVICE_NAME", deviceName);
            AppConfig.setHeader("X_VALNOMEX_OS_NAME", osName);
            AppConfig.setHeader("X_VALNOMEX_OS_VERSION", Build.VERSION.RELEASE);

        } catch (Exception e) {
            // An exception anywhere in this block skips the setHeader calls after it, so some of
            // the four hardware and OS headers may be missing.
            Logger.logVerbose(e);
        }
    }

    // Overrides

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files before any other app code runs.
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof BaseActivity) {
            currentActivity = (BaseActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity instanceof BaseActivity) {
            currentActivity = (BaseActivity) activity;
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReporter.init(this, new Crashlytics(), new CrashlyticsNdk());
        Crashlytics.setBool("debug", BuildConfig.DEBUG);

        // Half the VM heap limit goes to the image cache; with no limit reported (Long.MAX_VALUE),
        // 32 MiB (33554432 bytes) is used. For example, 268435456 bytes becomes 134217728.
        long maxMemory = Runtime.getRuntime().maxMemory();
        if (maxMemory == Long.MAX_VALUE) {
            maxMemory = 1024 * 1024 * 32;
        } else {
            maxMemory *= 0.5f;
        }

        Logger.logDebug("MaxMemory allowed: " + maxMemory);
        ImageCache.setMaxSize((int) maxMemory);

        PageDownloader.init(this);
        AppConfig.init();

        SettingsManager.getInstance().init(this);
        setDeviceHeaders();

        StorageManager issueStore = StorageManager.getInstance();
        issueStore.initialize(this);

        AnalyticsManager.init(this);

        ImageLoader.init(this, OkHttpImagePipelineConfigFactory.newBuilder(this, AppConfig.getConfig()).build());

        // Registered last, so activity tracking starts only after every service above has been
        // initialised.
        registerActivityLifecycleCallbacks(this);
    }
}
