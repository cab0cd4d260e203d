package com.crashlytics.android.ndk;

/**
 * Stand-in for Fabric's Crashlytics NDK kit (com.crashlytics.sdk.android:crashlytics-ndk, not
 * served). The app only hands it to CrashReporter.init; it collects nothing here.
 */
public class CrashlyticsNdk {
}
