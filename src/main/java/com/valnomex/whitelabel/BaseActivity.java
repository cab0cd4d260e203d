/*
 * Gives every screen of the app one place to show a loading dialog, a one-button alert or a
 * snackbar without first checking the thread or the activity's state. The public show methods
 * return early unless isActive() is true. On the main thread they call showDialogNow or
 * showAlertNow directly; from any other thread they post the same call through UiThreadExecutor.
 * The progressDialog field is the state shared by showDialogNow, dismissDialog and onDestroy. Each
 * stop of any subclass also calls UnlockManager cleanup.
 */
package com.valnomex.whitelabel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.valnomex.wl.bmwmotorrad.R;

import org.androidannotations.api.UiThreadExecutor;

import unnamed.LoadingDialog;
import unnamed.Logger;
import unnamed.UnlockManager;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BaseActivity extends AppCompatActivity {

    // Properties

    private LoadingDialog progressDialog;

    // Private methods

    private void showDialogNow(String title, String message, final Runnable callback) {
        // Any exception while building or showing the dialog is logged at debug level and
        // swallowed, so the caller gets no sign that nothing appeared.
        try {
            // The dialog is created once and reused until dismissDialog or onDestroy clears the
            // field, so a second call only changes the title and message of the dialog already on
            // screen.
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(this);
            }

            // The dialog is cancelable only when a callback is given, so the one from
            // showMessage(String, String), which passes null, is not cancelable and is closed by
            // dismissDialog or onDestroy.
            progressDialog.setCancelable(callback != null);

            // The instance is reused, so any cancel listener from an earlier call is replaced
            // before showing again.
            progressDialog.setOnCancelListener(callback);
            progressDialog.setContent(title, message);
            progressDialog.show();
        } catch (Exception e) {
            Logger.logDebug(e);
        }
    }

    // Shows nothing when both strings are null or empty; with title null and message "Saved", the
    // alert has only the message and the OK button.
    private void showAlertNow(String title, String message) {
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasMessage = !TextUtils.isEmpty(message);

        if (hasTitle || hasMessage) {
            // Not cancelable, so the OK button is the only way to close the alert.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.DarkAlertDialog)).setCancelable(false);

            // The listener is empty because the alert dialog closes itself when a button is
            // pressed.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            if (hasTitle) {
                builder.setTitle(title);
            }

            if (hasMessage) {
                builder.setMessage(message);
            }

            builder.show();
        }
    }

    // API Methods

    public Snackbar makeSnackbar(int resId, int duration) {
        // Returns null, and shows nothing, when the activity is finishing or destroyed or its
        // layout has no view with id root_container; callers must check for null and call show()
        // themselves.
        Snackbar snackbar = null;
        if (isActive()) {
            View rootView = findViewById(R.id.root_container);
            if (rootView != null) {
                snackbar = Snackbar.make(rootView, resId, duration);
            }
        }
        return snackbar;
    }

    // Same as the resource-id overload, but with literal text.
    public Snackbar makeSnackbar(CharSequence text, int duration) {
        Snackbar snackbar = null;
        if (isActive()) {
            View rootView = findViewById(R.id.root_container);
            if (rootView != null) {
                snackbar = Snackbar.make(rootView, text, duration);
            }
        }
        return snackbar;
    }

    public void dismissDialog() {
        try {
            // Goes through UiThreadExecutor with zero delay rather than dismissing inline; the field
            // is cleared so a later showDialog starts over.
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    // The check is made inside the runnable because onDestroy may already have
                    // dismissed the dialog and cleared the field before the task runs.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            }, 0);
        } catch (Exception e) {
            Logger.logDebug(e);
        }
    }

    public void showMessage(final Integer messageId) {
        // A null title id makes showAlertNow show the message only.
        showMessage(null, messageId);
    }

    public void showMessage(final Integer titleId, final Integer messageId) {
        if (isActive()) {
            // On the main thread the alert is shown at once; from any other thread it is handed to
            // UiThreadExecutor, and the string ids are resolved inside the runnable.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                // A null id becomes a null string, which showAlertNow treats as absent.
                showAlertNow(
                        titleId == null ? null : getString(titleId),
                        messageId == null ? null : getString(messageId));
            } else {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        showAlertNow(
                                titleId == null ? null : getString(titleId),
                                messageId == null ? null : getString(messageId));
                    }
                }, 0);
            }
        }
    }

    public void showMessage(final String title, final String message) {
        // Unlike the Integer overloads, this shows the reusable loading dialog with no cancel
        // callback, not an alert; use showAlert for an OK-button alert with these strings.
        showDialog(title, message, null);
    }

    // The callback is used as the dialog's cancel listener, and a non-null callback also makes the
    // dialog cancelable.
    public void showDialog(final String title, final String message, final Runnable callback) {
        if (isActive()) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                showDialogNow(title, message, callback);
            } else {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        showDialogNow(title, message, callback);
                    }
                }, 0);
            }
        }
    }

    public void showAlert(final String title, final String message) {
        if (isActive()) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                showAlertNow(title, message);
            } else {
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        showAlertNow(title, message);
                    }
                }, 0);
            }
        }
    }

    public boolean isActive() {
        // isDestroyed() exists only from API 17 (JELLY_BEAN_MR1), so on older devices only
        // isFinishing() decides.
        return !isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !isDestroyed());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logWtf(BaseActivity.class.getSimpleName(), "RequestCode: " + requestCode + " ResultCode: " + resultCode);
        // The call to super is kept after logging so that the base class can still deliver the
        // result on to fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // OVERRIDES

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Runs on the main thread during destruction, so the dialog is dismissed at once;
            // clearing the field makes any dismissDialog task still queued find null and do
            // nothing.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            Logger.logDebug(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs each time any subclass stops, including when another activity of the app takes
        // over.
        UnlockManager.getInstance().cleanup();
    }
}
