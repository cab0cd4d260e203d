/*
 * Startup screen that holds the app until external storage write permission is granted. onCreate
 * calls checkStoragePermission; when the permission is held, continueRunnable runs the library
 * data migration, initialises login, starts MainActivity_ and finishes. Otherwise it shows a
 * non-cancelable dialog whose OK button requests the permission with code 1946, and
 * onRequestPermissionsResult either continues or calls checkStoragePermission again. The static
 * permissionDialog is the state shared by the dialog branches and the continue path, which
 * dismisses it.
 */
package com.valnomex.whitelabel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.valnomex.whitelabel.main.MainActivity_;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.Locale;

import unnamed.LibraryMigrator;
import unnamed.LoginManager;
import unnamed.Logger;
import unnamed.ResultCallback;
import unnamed.SettingsManager;

public class SplashActivity extends BaseActivity {

    /**
     * Static, so it is shared by every instance of this activity; each check dismisses the
     * previous dialog before making a new one.
     */
    private static Dialog permissionDialog;

    /**
     * Must be set before onCreate runs, because a granted permission leads straight into
     * runMigration; SplashActivity_.restoreState assigns it before calling super.onCreate.
     */
    protected LibraryMigrator libraryMigrator;

    // Private Methods

    @SuppressLint("CommitPrefEdits")
    private void runMigration(final ResultCallback<LibraryMigrator.Result> done) {
        // When the current preferences lack the stored library version, it is copied from the
        // preferences file named after the package, defaulting to 0. For example, on a fresh
        // install 0 is stored and migrate receives 0.
        SettingsManager settings = SettingsManager.getInstance();
        SharedPreferences preferences = settings.getPreferences();

        if (!preferences.contains("valnomex_lib_version")) {
            SharedPreferences oldPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
            int libVersion = oldPreferences.getInt("valnomex_lib_version", 0);
            // commit writes the copied version to disk synchronously before the migration starts.
            preferences.edit().putInt("valnomex_lib_version", libVersion).commit();
        }

        int currentVersion = preferences.getInt("valnomex_lib_version", 0);
        libraryMigrator.migrate(currentVersion, preferences, done);
    }

    // INIT

    private final Runnable continueRunnable = new Runnable() {
        @Override
        public void run() {
            runMigration(new ResultCallback<LibraryMigrator.Result>() {
                @Override
                public void onResult(LibraryMigrator.Result value) {
                    // Only a Success result stores version 2; any other result leaves the stored
                    // version unchanged, and startup continues anyway.
                    if (value == LibraryMigrator.Result.Success) {
                        SettingsManager settings = SettingsManager.getInstance();

                        settings.getPreferences()
                                .edit()
                                .putInt("valnomex_lib_version", 2)
                                .apply();
                    }

                    // Login is initialised and the main screen is started whatever the migration
                    // result was.
                    LoginManager.getInstance().init();

                    MainActivity_
                            .newIntentBuilder(SplashActivity.this)
                            .start();

                    // Any exception while dismissing the dialog or finishing is swallowed without
                    // logging.
                    try {
                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                            permissionDialog = null;
                        }
                        finish();
                    } catch (Exception e) {
                    }
                }
            });
        }
    };

    // Private methods

    private String getAppLabel() {
        // Returns null when the label cannot be read, which makes checkStoragePermission use the
        // neutral message without the app name.
        String applicationName = null;
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            applicationName = String.valueOf(getPackageManager().getApplicationLabel(applicationInfo));
        } catch (Exception e) {
            Logger.logVerbose(e);
        }
        return applicationName;
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Opens the system details page for this package; NO_HISTORY and EXCLUDE_FROM_RECENTS keep
        // that page out of the back stack and the recent apps list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    // API Methods

    public AlertDialog.Builder createPermissionDialog(String message) {
        // Returns a builder with the title set and cancel disabled, so the user must pick one of
        // the buttons the callers add.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.permission_required)
                .setMessage(message).setCancelable(false);
    }

    public void checkStoragePermission() {
        // Dismissed first so that repeated checks, such as after each denial, never stack dialogs.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }

        // There are four dialog variants: rationale or first-time message, each with or without
        // the app label. All of them have the same OK (request), Settings and Quit buttons.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after an earlier denial, and false on the first request or
            // once the user has chosen not to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String appName = getAppLabel();
                if (appName != null) {
                    // The app label is inserted into the string resource; Locale.UK keeps the
                    // formatting independent of the device locale.
                    permissionDialog = createPermissionDialog(String.format(Locale.UK, getString(R.string.permission_rationale), appName))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Request code 1946 is matched in onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(SplashActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1946);
                                }
                            })
                            .setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            })
                            .setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Quit finishes only this activity, so the main screen is
                                    // never started.
                                    finish();
                                }
                            })
                            .show();
                } else
                    permissionDialog = createPermissionDialog(getString(R.string.permission_rationale_neutral))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(SplashActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1946);
                                }
                            })
                            .setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            })
                            .setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
            } else {
                String appName = getAppLabel();
                if (appName != null) {
                    permissionDialog = createPermissionDialog(String.format(Locale.UK, getString(R.string.permission_message), appName))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(SplashActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1946);
                                }
                            })
                            .setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            })
                            .setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    permissionDialog = createPermissionDialog(getString(R.string.permission_message_neutral))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(SplashActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1946);
                                }
                            })
                            .setNeutralButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openAppSettings();
                                }
                            })
                            .setNegativeButton(R.string.quit_app, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            }
        } else {
            // With the permission already held, startup continues at once on the calling thread.
            continueRunnable.run();
        }
    }

    // Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No layout is set; the only UI this activity shows is the permission dialog.
        checkStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1946: {
                // An empty result, as when the request is interrupted, counts as a denial and
                // shows the dialog again.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    checkStoragePermission();
                    break;
                }

                continueRunnable.run();
            }
            break;
            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
