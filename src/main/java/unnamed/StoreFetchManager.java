/*
 * Keeps one shared copy of the store data, fetched from the server, saved in shared preferences
 * and sent to observers as StoreEvent objects. Building the singleton loads any saved store and
 * then starts a fetch. Each refresh cancels the previous pending call. Its callback then replaces
 * the in-memory store, notifies observers, runs the caller's callback and finally saves. When a
 * fetch fails and nothing is held in memory, the saved copy is used instead. Account events from
 * LoginManager either clear the store (status 1) or fetch it again (status 2).
 */
package unnamed;

import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.MainApplication;
import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.StoreObject;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;
import org.androidannotations.api.view.OnViewChangedNotifier;

public class StoreFetchManager extends Observable implements Observer {
    private static StoreFetchManager instance = null;

    private StoreObject storeObject;
    /**
     * Name lookup built from storeObject by setStoreObject. It is null until a store is set and
     * again after clearStore, and getCategory then scans the list instead. If two categories share
     * a name, the later one in list order wins.
     */
    private HashMap<String, Category> categoriesByName;
    /**
     * The fetch in progress, kept so the next refresh can cancel it. The result callback sets it
     * back to null.
     */
    private Call pendingCall = null;

    private StoreFetchManager() {
        LoginManager.getInstance().addObserver(this);
    }

    public static StoreFetchManager getInstance() {
        if (instance == null) {
            // The current AndroidAnnotations notifier is set aside while the instance is built and
            // initialized, then restored.
            OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(null);
            // The instance is assigned before initialize runs, so any getInstance call made during
            // the first fetch returns this object instead of building another.
            instance = new StoreFetchManager();
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(previous);
        }

        return instance;
    }

    private void setStoreObject(StoreObject store) {
        // A null store is ignored, so the current store and its index stay as they are.
        if (store != null) {
            storeObject = store;
            categoriesByName = new HashMap<>();
            for (Category category : storeObject.getCategories()) {
                categoriesByName.put(category.getName(), category);
            }
        }
    }

    private void saveStore(StoreObject store) {
        if (store != null) {
            SharedPreferences preferences = SettingsManager.getInstance().getPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("previous_successful_store_call_2.1", AppUtils.toJson(store)).apply();
        }
    }

    private void clearStore() {
        SharedPreferences preferences = SettingsManager.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("previous_successful_store_call_2.1").apply();
        storeObject = null;
        categoriesByName = null;
        setChanged();
        // Observers get code 3 with a null store. The refresh that follows shows the loading
        // indicator, because storeObject is now null.
        notifyObservers(new StoreEvent(3, null, true));
        refreshStore();
    }

    private StoreObject loadPersistedStore() {
        SharedPreferences preferences = SettingsManager.getInstance().getPreferences();
        StoreObject result = null;

        try {
            // The new key holds the bare store. The legacy key holds the whole ResultResponse
            // wrapper and is migrated once.
            if (preferences.contains("previous_successful_store_call_2.1")) {
                // Load the new serialization style if possible
                result = AppUtils.fromJson(preferences.getString("previous_successful_store_call_2.1", null), StoreObject.class);
            } else if (preferences.contains("previous_successful_store_call")) {
                String json = preferences.getString("previous_successful_store_call", null);
                SharedPreferences.Editor editor = preferences.edit();
                // The legacy key is removed even when parsing yields no result. If fromJson
                // throws, apply is never reached and the legacy key stays.
                editor.remove("previous_successful_store_call");

                ResultResponse<StoreObject> response = AppUtils.fromJson(json, new TypeToken<ResultResponse<StoreObject>>() {
                }.getType());
                if (response != null) {
                    result = response.getResult();

                    if (result != null) {
                        // Store the migrated object under the new key
                        editor.putString("previous_successful_store_call_2.1", AppUtils.toJson(result));
                    }
                }

                editor.apply();
            }
        } catch (Exception ex) {
            // Any parse failure is logged and gives a null result.
            Logger.logDebug("StoreFetchManager", ex);
        }

        return result;
    }

    public Category getCategory(String categoryName) {
        Category result = null;

        // A null name always returns null.
        if (categoryName != null) {
            if (categoriesByName == null) {
                if (storeObject != null) {
                    for (Category pCategory : storeObject.getCategories()) {
                        if (pCategory.getName().equals(categoryName)) {
                            result = pCategory;
                            break;
                        }
                    }
                }
            } else {
                result = categoriesByName.get(categoryName);
            }
        }

        return result;
    }

    public void refresh(final Runnable callback) {
        try {
            if (pendingCall != null) {
                if (!pendingCall.isCanceled()) {
                    pendingCall.cancel();
                }
            }
        } catch (Exception e) {
            //ignore
        }

        // The indicator is hidden at the start of the callback, on both success and failure.
        if (storeObject == null) {
            // only if we have no local object, show loading indicator
            showLoadingIndicator();
        }

        pendingCall = ServerApi.fetchStore(new ResultCallback<ResultResponse<StoreObject>>() {
            @Override
            public void onResult(ResultResponse<StoreObject> response) {
                pendingCall = null;

                hideLoadingIndicator();

                if ((response != null) && response.isSuccess()) {
                    StoreObject newStore = response.getResult();

                    String oldSerialized = null;
                    String newSerialized = newStore == null ? null : AppUtils.toJson(newStore);
                    if (storeObject != null) {
                        oldSerialized = AppUtils.toJson(storeObject);
                    }

                    // Compares the JSON of the old and new stores. Both null gives true. A null
                    // new store with a non-null old one gives false.
                    boolean unchanged = newSerialized == null ? oldSerialized == null : newSerialized.equals(oldSerialized);

                    // A null newStore leaves the old store in place. The event then carries the
                    // old store with unchanged set to false.
                    setStoreObject(newStore);
                    setChanged();
                    notifyObservers(new StoreEvent(1, storeObject, unchanged));

                    if (callback != null) {
                        callback.run();
                    }

                    // Saves only after observers and the callback have run. If the server result
                    // was null, the old store is written again.
                    saveStore(storeObject);
                } else {
                    if (storeObject == null) {
                        // failed to load the store, try to load from persistence
                        setStoreObject(loadPersistedStore());
                        setChanged();
                        // Code 2 with a null store when nothing was saved. Otherwise code 4 with
                        // the saved store and unchanged set to true.
                        notifyObservers(new StoreEvent(storeObject == null ? 2 : 4, storeObject, storeObject != null));
                    } else {
                        // failed to load the store update, keep the old data - silent fail
                        setChanged();
                        // Code 4 with the current store and unchanged set to false.
                        notifyObservers(new StoreEvent(4, storeObject, false));
                    }
                }
            }
        });
    }

    protected void initialize() {
        // Runs only while nothing is held, so a second call does not reload or refetch.
        if (storeObject == null) {
            setStoreObject(loadPersistedStore());
            refreshStore();
        }
    }

    public StoreObject getStoreObject() {
        return storeObject;
    }

    public void refreshStore() {
        refresh(null);
    }

    protected void showLoadingIndicator() {
        BaseActivity activity = MainApplication.getCurrentActivity();

        if (activity != null) {
            activity.showMessage((String) null, (String) null);
        }
    }

    protected void hideLoadingIndicator() {
        BaseActivity activity = MainApplication.getCurrentActivity();

        if (activity != null) {
            activity.dismissDialog();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any other data type, or any other status, is ignored.
        if (data instanceof AccountEvent) {
            AccountEvent event = (AccountEvent) data;
            if (event.getStatus() == 1) {
                clearStore();
            } else if (event.getStatus() == 2) {
                refreshStore();
            }
        }
    }
}
