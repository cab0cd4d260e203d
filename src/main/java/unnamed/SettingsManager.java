/*
 * Singleton that owns the current AppSettings and broadcasts it to Observable observers. init
 * loads the last successful settings JSON from SharedPreferences and announces it as cached.
 * fetchSettings requests fresh settings; on success it stores, broadcasts and persists them, then
 * acts on the force-logout and redirect values. The manager also observes LoginManager and
 * refetches on account events. Account credentials live apart from settings in a "credentials"
 * file, read and rewritten whole on each change. init must run first, since preferences and
 * settingsDir stay null until it does.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

import org.json.JSONObject;

public class SettingsManager extends Observable implements Observer {

	private static SettingsManager instance = null;

	private SharedPreferences preferences;
	private File settingsDir;
	private AppSettings settings;
	/**
	 * Blank placeholder handed out by getSettings(true) before any real settings exist; dropped
	 * once a fetch succeeds.
	 */
	private AppSettings draftSettings;
	/**
	 * Non-null while a fetch is outstanding; isFetching reports this, and the callback clears it.
	 */
	private Call pendingCall = null;

	private SettingsManager(){}

	public static SettingsManager getInstance() {
		if(SettingsManager.instance == null) {
			SettingsManager.instance = new SettingsManager();
		}
		return SettingsManager.instance;
	}

	/**
	 * Writes the store's toString() text as one Java-serialized String, replacing the previous
	 * file. A null store writes nothing, and failures are only logged.
	 */
	private void saveCredentials(SessionStore store) {
		FileOutputStream settingsStream = null;
		ObjectOutputStream settingsOutput = null;

		if(store != null) {
			// mkdirs returns false when the directory already exists, so exists() is checked as
			// well before writing.
			if(settingsDir.mkdirs() || settingsDir.exists()) {
				try {
					settingsStream = new FileOutputStream(new File(settingsDir, "credentials"));
					settingsOutput = new ObjectOutputStream(settingsStream);
					settingsOutput.writeObject(store.toString());
				} catch(Exception ex) {
					Logger.logError(this.getClass().getSimpleName(), "Error saving permanentJSON.");
					Logger.logDebug(this.getClass().getSimpleName(), ex);
				} finally {
					try {
						if(settingsOutput != null) {
							settingsOutput.close();
						}
						if(settingsStream != null) {
							settingsStream.close();
						}
					} catch (IOException ex) {
						Logger.logWarning(this.getClass().getSimpleName(), "Failed to close output file.");
						Logger.logVerbose(this.getClass().getSimpleName(), ex);
					}
				}
			}
		}
	}

	/**
	 * Never returns null: a missing file or any read or parse failure yields an empty
	 * SessionStore. The cast matches saveCredentials, which writes a single String.
	 */
	private SessionStore loadCredentials() {
		FileInputStream settingsStream = null;
		ObjectInputStream settingsInput = null;
		SessionStore store;
		File settingsFile = new File(settingsDir, "credentials");

		if(settingsFile.exists()) {
			try {
				settingsStream = new FileInputStream(settingsFile);
				settingsInput = new ObjectInputStream(settingsStream);
				String data = (String)settingsInput.readObject();
				store = new SessionStore(data);
			} catch (Exception ex) {
				Logger.logError(this.getClass().getSimpleName(), "Error loading permanentJSON.");
				Logger.logDebug(this.getClass().getSimpleName(), ex);
				store = new SessionStore();
			} finally {
				try {
					if(settingsInput != null) {
						settingsInput.close();
					}
					if(settingsStream != null) {
						settingsStream.close();
					}
				} catch (IOException ex) {
					Logger.logWarning(this.getClass().getSimpleName(), "Failed to close input file.");
					Logger.logVerbose(this.getClass().getSimpleName(), ex);
				}
			}
		} else {
			store = new SessionStore();
		}

		return store;
	}

	/**
	 * Reads and parses the credentials file on every call; nothing is cached in memory.
	 */
	public Account getAccount(Account.AccountType type) {
		return loadCredentials().getAccount(type);
	}

	/**
	 * When a draft is asked for and no settings are loaded, one shared blank AppSettings is
	 * returned, whose getters yield defaults. Otherwise the real settings come back, which can be
	 * null if draft is false.
	 */
	public AppSettings getSettings(boolean draft) {
		if(draft && settings == null) {
			if(draftSettings == null) {
				draftSettings = new AppSettings();
			}
			return draftSettings;
		}
		return settings;
	}

	public void init(Context context) {

		// Registers for LoginManager events so that account changes trigger update and a refetch.
		LoginManager.getInstance().addObserver(this);

		preferences = context.getSharedPreferences(context.getPackageName() + ".preferences", Context.MODE_PRIVATE);
		settingsDir = context.getFilesDir();

		try {
			// With nothing stored, an empty JSON object is parsed instead of a missing string.
			String oldSettingsJson = preferences.getString("previous_successful_settings", new JSONObject().toString());
			settings = AppUtils.fromJson(oldSettingsJson, AppSettings.class);
		} catch(JsonSyntaxException ex) {
			Logger.logVerbose(ex);
		}

		// Only observers already registered at this point receive the cached event.
		if(settings != null) {
			setChanged();
			notifyObservers(new SettingsEvent(SettingsEvent.SETTINGS_EVENT_CACHED, settings));
		}
	}

	/**
	 * Invalid or null accounts are ignored; a valid one is merged into the loaded store and the
	 * whole file is rewritten.
	 */
	public void saveSettings(Account account) {
		if(account != null && account.isValid()) {
			saveCredentials(loadCredentials().saveAccount(account));
		}
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public void clearAccount(Account.AccountType type) {
		saveCredentials(loadCredentials().clearAccount(type));
	}

	public boolean isFetching() {
		return pendingCall != null;
	}

	public void fetchSettings() {

		try {
			// Cancels an earlier request still in flight before starting another; exceptions from
			// the cancel attempt are ignored.
			if(pendingCall != null && !pendingCall.isCanceled()) {
				pendingCall.cancel();
			}
		} catch (Exception ex) {}

		pendingCall = ServerApi.fetchSettings(new ResultCallback<ResultResponse<AppSettings>>() {
			@Override
			public void onResult(ResultResponse<AppSettings> result) {
				// Cleared first, so isFetching already reports false when observers run.
				pendingCall = null;

				if(result != null && result.isSuccess()) {

					settings = result.getResult();
					draftSettings = null;
					setChanged();
					// Observers are notified before the settings are written to preferences below.
					notifyObservers(new SettingsEvent(SettingsEvent.SETTINGS_EVENT_SYNCED, settings));

					//persist app settings
					preferences.edit().putString("previous_successful_settings", AppUtils.toJson(settings)).apply();

					//force logout from an API call.
					if(settings.getForceLogout()) {
						// The flag is cleared only in memory. The logout runs only if a user is
						// logged in, and the alert appears only when there is a message and a
						// current activity.
						settings.setForceLogout(false);
						LoginManager lm = LoginManager.getInstance();
						if(lm.isUserLoggedIn()) {
							lm.logout();
							String message = settings.getForceLogoutMessage();
							if(message != null) {
								BaseActivity current = MainApplication.getCurrentActivity();
								if(current != null) {
									current.showAlert(null, message);
								}
							}
						}
					}

					//redirect to the configured URL
					String redirect = settings.getAndroidRedirectToUrl();
					// Empty text or "null" in any case means no redirect. Otherwise the URL is
					// opened with ACTION_VIEW and the current activity is finished, but only while
					// an active activity exists.
					if(!TextUtils.isEmpty(redirect) && !redirect.toLowerCase().equals("null")) {
						try {

							final BaseActivity current = MainApplication.getCurrentActivity();

							if(current != null && current.isActive()) {
								Uri uri = Uri.parse(redirect);
								current.startActivity(new Intent(Intent.ACTION_VIEW, uri));
								current.finish();
							}

						} catch(Exception ex) {
							Logger.logDebug(ex);
						} finally {
							/* once we call this we want to immediately cease this action */
							settings.setAndroidRedirectToUrl(null);
						}
					}
				} else if(settings == null) {
					// A failed fetch with nothing loaded falls back to the stored JSON, here with
					// a null default rather than an empty object. If settings already exist, a
					// failure changes nothing and sends no event.
					settings = AppUtils.fromJson(preferences.getString("previous_successful_settings", null), AppSettings.class);
					setChanged();
					notifyObservers(new SettingsEvent(SettingsEvent.SETTINGS_EVENT_CACHED, settings));
				}
			}
		});
	}

	@Override
	public void update(Observable o, Object arg) {

		if(arg instanceof AccountEvent) {
			int status = ((AccountEvent) arg).getStatus();

			// Every account event except status 3 triggers a refetch.
			if(status != 3) {
				fetchSettings();
			}
		}

	}
}
