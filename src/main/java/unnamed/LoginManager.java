/*
 * Keeps the app's single current account and broadcasts changes to Observable observers as
 * AccountEvents. At startup, init loads a stored user account and falls back to a stored or newly
 * created guest account; refresh, login and logout later swap it. Successful changes go through
 * applyAccount, which sets the account, tags crash reports with its id, notifies observers and can
 * also save it through SettingsManager.
 */
package unnamed;

import com.crashlytics.android.Crashlytics;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager extends Observable {

    private Account currentAccount;

    /**
     * Created lazily on the first getInstance call.
     */
    private static LoginManager instance;

    private LoginManager() {

    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }

        return instance;
    }

    // Event status: 1 = account replaced, 2 = first account set, 3 = login failed.
    private void applyAccount(final Account account, boolean shouldPersist) {
        // A null account makes isValid throw; that exception and any JSONException from toJson are
        // caught below and only logged.
        try {
            if (!account.isValid()) {
                Logger.logDebug("LoginManager", "login() - invalid\n shouldSaveAccount: " + shouldPersist);
                // An invalid account reports failure only when nothing is logged in; otherwise it
                // is ignored and the current account stays.
                if (currentAccount == null) {
                    setChanged();
                    notifyObservers(new AccountEvent(3, currentAccount));
                }

            } else {
                Logger.logDebug("LoginManager", "login() - " + account.toJson() + "\n shouldSaveAccount: " + shouldPersist);

                // Example: the first valid account gives status 2, and any later one, even the
                // same account again, gives status 1.
                int accountEvent = 1;
                if (this.currentAccount == null) {accountEvent = 2;}
                this.currentAccount = account;
                Crashlytics.setUserIdentifier(this.currentAccount.getUserId());

                setChanged();
                notifyObservers(new AccountEvent(accountEvent, currentAccount));

                // Accounts read back from storage pass false here; only newly supplied ones are
                // saved.
                if (shouldPersist) {
                    SettingsManager.getInstance().saveSettings(account);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void loginGuest() {
        Logger.logDebug("LoginManager", "checkGuest()");

        // A stored guest is reused without contacting the server.
        final Account guest = SettingsManager.getInstance().getAccount(Account.AccountType.Guest);

        if (guest != null && guest.isValid()) {
            applyAccount(guest, false);
        } else {
            Logger.logDebug("LoginManager", "No guest stored, making guestRequest to Northwind.");

            ServerApi.createGuestAccount(new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    if (result == null) {
                        setChanged();
                        notifyObservers(new AccountEvent(3, currentAccount));
                    } else {
                        // Only code 100 counts as success; a missing code reads as -1 and fails.
                        final int code = result.optInt("code", -1);
                        if (code != 100) {
                            Logger.logError("LoginManager", "Error fetching guestAccount code: " + code);
                            setChanged();
                            notifyObservers(new AccountEvent(3, currentAccount));
                        } else {
                            try {
                                // A missing uid or token makes getString throw, which is handled
                                // as a failure below.
                                final String uid = result.getString("uid");
                                final String token = result.getString("token");

                                if (AppUtils.isBlank(uid) || AppUtils.isBlank(token)) {
                                    setChanged();
                                    notifyObservers(new AccountEvent(3, currentAccount));
                                } else {
                                    final Account guestAccount = new Account(uid, token, Account.AccountType.Guest);
                                    // The new guest is persisted so that the next start can reuse
                                    // it.
                                    applyAccount(guestAccount, true);
                                }

                            } catch (JSONException e) {
                                Crashlytics.logException(e);
                                setChanged();
                                notifyObservers(new AccountEvent(3, currentAccount));
                            }
                        }
                    }
                }
            });
        }
    }

    public void login(Account account) {
        applyAccount(account, true);
    }

    public void init() {
        // Does nothing once an account is set, so repeated calls start no extra requests.
        if (currentAccount != null) {
            return;
        }

        Logger.logDebug("LoginManager", "init()!");

        final Account userAccount = SettingsManager.getInstance().getAccount(Account.AccountType.User);
        if (userAccount == null) {
            // No account stored. Go for guest as fallback.
            loginGuest();
        } else if (userAccount.isValid()) {
            applyAccount(userAccount, false);
        } else {
            // An unusable stored user is removed before falling back to a guest.
            SettingsManager.getInstance().clearAccount(Account.AccountType.User);

            loginGuest();
        }
    }

    public void refresh() {
        final Account userAccount = SettingsManager.getInstance().getAccount(Account.AccountType.User);
        // Example: with a guest current and a valid user now stored, the user is applied with
        // status 1. With no stored user, a guest is fetched only if no valid account is current.
        if (userAccount != null && userAccount.isValid() && !userAccount.equals(this.currentAccount)) {
            applyAccount(userAccount, false);
        } else if (this.currentAccount == null || !this.currentAccount.isValid()) {
            loginGuest();
        }
    }

    public Account getAccount() {
        return currentAccount;
    }

    public boolean isUserLoggedIn() {
        return currentAccount != null && currentAccount.getAccountType() == Account.AccountType.User;
    }

    public void logout() {
        // The user account stays current until the guest is applied, so observers then see status
        // 1 rather than 2.
        Logger.logDebug("logoutUser()");

        SettingsManager.getInstance().clearAccount(Account.AccountType.User);

        loginGuest();
    }
}
