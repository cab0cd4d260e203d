/*
 * Builds the account menu for the current activity and runs whichever action the user picks.
 * showAccountMenu reads the app settings and builds an ordered list of MenuEntry objects.
 * populateMenu turns that list into rows whose item id or index equals the entry's position, and
 * the rows are shown as a PopupMenu or a ListDialog on the UI thread. A selection maps back
 * through that position to its entry and goes to handleMenuAction, which logs in or out, opens a
 * page or mail intent, or asks before clearing local data. Both methods rely on the protected
 * activity field, which this class never assigns itself.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.wl.bmwmotorrad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class AccountMenu {

    /**
     * Selects the branch taken in handleMenuAction; UserButton is the only action whose entries
     * carry a button.
     */
    enum MenuAction {
        Login, Logout, UserButton, Feedback, DeleteData
    }

    /**
     * When null, showAccountMenu shows nothing, and the DeleteData, UserButton and Feedback
     * actions are skipped.
     */
    protected BaseActivity activity;

    /**
     * One row of the menu; button is non-null only for UserButton entries, and handleMenuAction
     * checks it before use.
     */
    public static class MenuEntry {

        public String label;
        public MenuAction action;
        public UserButton button;

        public MenuEntry(String label, MenuAction action, UserButton button) {
            this.label = label;
            this.action = action;
            this.button = button;
        }

    }

    public void showAccountMenu(View anchor) {
        if (activity != null) {
            // Without settings no menu is built at all.
            final AppSettings settings = SettingsManager.getInstance().getSettings(false);

            if (settings != null) {
                // Rows are added in a fixed order: one per user button, then clear data, feedback,
                // and last login or logout. With two user buttons, no stored data, no feedback
                // label and login not hidden, the login row gets index 2.
                final ArrayList<MenuEntry> entries = new ArrayList<>();

                for (UserButton button : settings.getUserButtons()) {
                    entries.add(new MenuEntry(button.getLabel(), MenuAction.UserButton, button));
                }

                // Context.getDir creates the directory when it is absent, so the clear-data row
                // appears only when the directory already holds at least one file or folder.
                final File storageDirectory = activity.getDir("storage", Context.MODE_PRIVATE);
                if (storageDirectory.exists() && storageDirectory.listFiles().length != 0) {
                    entries.add(new MenuEntry(activity.getString(R.string.account_clear_data), MenuAction.DeleteData, null));
                }

                String feedbackLabel = settings.getFeedbackButtonLabel();
                if (!TextUtils.isEmpty(feedbackLabel)) {
                entries.add(new MenuEntry(feedbackLabel, MenuAction.Feedback, null));
                }

                // When hidden, neither login nor logout is offered; otherwise the row follows the
                // login state at the moment the menu is built.
                boolean hideLogin = settings.getHideLoginButton();
                if (!hideLogin) {
                    if (LoginManager.getInstance().isUserLoggedIn()) {
                        entries.add(new MenuEntry(activity.getString(R.string.account_logout), MenuAction.Logout, null));
                    } else {
                        entries.add(new MenuEntry(activity.getString(R.string.account_login), MenuAction.Login, null));
                    }
                }

                // A popup needs a view to attach to, so phones, and calls without an anchor, use
                // the list dialog instead.
                if (AppUtils.isTablet(activity) && anchor != null) {
                    final PopupMenu menu = new PopupMenu(activity, anchor);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // populateMenu assigned item ids from list positions, so an id maps
                            // straight to its entry; returning false leaves an unknown id
                            // unhandled.
                            if (item.getItemId() < entries.size()) {
                                handleMenuAction(entries.get(item.getItemId()));
                                return true;
                            }
                            return false;
                        }
                    });

                    // Passing true leaves the Cancel row out of the popup.
                    populateMenu(menu.getMenu(), entries, true);

                    // Showing is posted to the UI thread because this method may run on a
                    // background thread, as it does in ThreadedAccountMenu.
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            menu.show();
                        }
                    });

                } else {
                    this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        ListDialog dialog = new ListDialog.Builder(activity).setOnItemClickListener(
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                // The Cancel row sits at index entries.size(), so with three
                                // entries a tap on index 3 fails this check and does nothing here.
                                if (index < entries.size()) {
                                    handleMenuAction(entries.get(index));
                                }
                            }
                        }).build();

                        // Passing false appends the Cancel row after the entries.
                        populateMenu(dialog.getMenu(), entries, false);
                            dialog.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Adds each entry to group 0, using its list index as the item id. Unless omitCancel is set,
     * a Cancel row in group 1 follows with id menu.size(). For example, 3 entries give
     * Cancel the id 3.
     */
    private void populateMenu(Menu menu, ArrayList<MenuEntry> entries, boolean omitCancel) {
        // A null menu gets nothing added.
        if (menu != null) {
            for (int i = 0; i < entries.size(); i++) {
                menu.add(0, i, 0, entries.get(i).label);
            }
            if (!omitCancel) {
                menu.add(1, menu.size(), 0, R.string.cancel);
            }
        }
    }

    /**
     * Any exception thrown by an action is caught and logged, so a failing choice never reaches
     * the caller.
     */
    protected void handleMenuAction(MenuEntry entry) {
        try {
            switch (entry.action) {
                case Login:
                    FragmentLauncher.showLoginPage(activity, null, null, null);
                    break;
                case Logout:
                    LoginManager.getInstance().logout();
                    break;
                case DeleteData:
                    if (activity != null) {
                        File dir = activity.getDir("storage", Context.MODE_PRIVATE);
                        // sizeOf returns bytes, and multiplying by 0.000001 gives decimal
                        // megabytes, so 2,500,000 bytes shows as 2.5.
                        float sizeMB = AppUtils.sizeOf(dir) * 0.000001f;
                        // Locale.UK fixes a point as the decimal separator for the size in the
                        // alert text, whatever the device locale.
                        final String description = String.format(Locale.UK,
                                activity.getString(R.string.clear_local_data_alert_description), sizeMB);
                        // The size is measured before this post, so only the confirmation dialog
                        // is built on the UI thread; data is cleared only if the user answers yes.
                        activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DarkAlertDialog))
                                    .setTitle(R.string.clear_local_data_alert_title)
                                    .setMessage(description)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            StorageManager.getInstance().clearLocalData(activity);
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // cancelled
                                            }
                                    })
                                    .create().show();
                            }
                        });
                    }
                    break;
                case UserButton:
                    if (activity != null && entry.button != null) {
                        String url = entry.button.getUrl();

                        // A mailto link opens a mail intent with a prefilled subject; a null
                        // intent from createMailIntent starts nothing.
                        if (url.startsWith("mailto:")) {
                            Intent intent = createMailIntent(MailTo.parse(url), activity);
                            if (intent != null) {
                                activity.startActivity(intent);
                            }
                        } else {
                            // Caching is on unless the button sets doNotPreCache. The
                            // simple-browser flag chooses between the two fragment types that
                            // FragmentLauncher offers.
                            boolean useSimpleBrowser = entry.button.getUseSimpleBrowser(),
                                    useCache = !entry.button.getDoNotPreCache(),
                                    zoomControlsEnabled = entry.button.getZoomControlsEnabled();
                            if (useSimpleBrowser) {
                            FragmentLauncher.showPage(activity, url, zoomControlsEnabled, useCache);
                        } else {
                            FragmentLauncher.showWebView(activity, url, zoomControlsEnabled, useCache);
                        }
                    }
                    }
                    break;
                case Feedback:
                    if (activity != null) {
                        // Unlike showAccountMenu, this reads settings with true. A non-mailto
                        // address opens in a web view with zoom and caching both enabled.
                        String url = SettingsManager.getInstance().getSettings(true).getFeedbackAddress();

                        if (url.startsWith("mailto:")) {
                            Intent intent = createMailIntent(MailTo.parse(url), activity);
                            if (intent != null) {
                                activity.startActivity(intent);
                            }
                        } else {
                            FragmentLauncher.showWebView(activity, url, true, true);
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.logDebug(e);
        }
    }

    /**
     * Returns null only when no MailTo is given. Only the recipient is taken from the link; its
     * other parts are not used.
     */
    private Intent createMailIntent(MailTo mailto, Context context) {
        if (mailto == null) {
            return null;
        }
        String appVersion = AppConfig.getString("X_VALNOMEX_APP_VERSION");
        // Tags the subject with app name, version and device, for example
        // [Name/Unknown/device_model/release] when the version setting is missing.
        String subject = String.format("[%s/%s/%s_%s/%s]", context.getString(R.string.app_name),
                appVersion == null ? "Unknown" : appVersion, Build.DEVICE, Build.MODEL, Build.VERSION.RELEASE);
        return AppUtils.createEmailIntent(mailto.getTo(), subject, "", "");
    }

}
