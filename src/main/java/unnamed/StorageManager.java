/*
 * Keeps one process-wide cache of issues keyed by id, backed by an SQLite "issue" table.
 * initialize must run first: it creates the helper, fills the map from the table, then schedules
 * removal of stale issues in the background. getIssueInOrder and getIssueByIdInOrder resolve an
 * issue on a new thread, mixing map lookups and server fetches according to a numeric order. A
 * successful fetch goes through storeIssue, which merges the result into the map and writes the
 * row through saveIssue. The lock object serialises database access, map writes and the
 * clear-local-data pass.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.bmwmotorrad.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class StorageManager {

    /**
     * Created lazily by getInstance. Its map and database helper stay null until initialize is
     * called on it.
     */
    private static StorageManager instance;
    /**
     * Issues keyed by id. This is null before initialize, after which loadIssues replaces it with
     * a fresh map built from the table.
     */
    private HashMap<String, Issue> issues;
    private CollectedIssuesDbHelper database;

    // Singleton implementation
    private StorageManager() {
    }

    /**
     * Returns the same instance on every call, creating it on the first.
     */
    public static StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    /**
     * Builds an Issue from the magazine and puts it in the map, replacing any entry with that id.
     * Unlike storeIssue it writes no row, so the template lives only in memory until saveIssue or
     * saveAllIssues writes it.
     */
    private Issue cacheMagazine(Magazine magazine) {
        Issue cachedIssue = new Issue(magazine);
        synchronized (lock) {
            issues.put(cachedIssue.getId(), cachedIssue);
        }
        return cachedIssue;
    }

    /**
     * Performs a fetch for an issue using only the issue id.
     * This issue is then put into the collected issues and saved in the database.
     *
     * @param id            The id of the issue to fetch
     * @param onIssueReady  A callback which is called when the issue has been added to the collected issues
     * @param onFetchFailed A callback which is called exactly when something has gone wrong with the fetch
     */
    private void fetchIssue(final String id, final IssueCallback onIssueReady, final ResultCallback<String> onFetchFailed) {
        ServerApi.findIssueById(
                new ResultCallback<IssueResponse>() {
                    @Override
                    public void onResult(IssueResponse result) {
                        if (result.isSuccess()) {
                            Issue downloadedItem = result.getResponse();
                            // storeIssue returns the map's instance, so for an id already cached
                            // the callback gets the merged existing object rather than the raw
                            // response.
                            Issue storedIssue = storeIssue(downloadedItem);
                            onIssueReady.onIssueReceived(storedIssue);
                        } else if (onFetchFailed != null) {
                            onFetchFailed.onResult(result.getMessage());
                        }
                    }
                },
                id,
                true,
                true
        );
    }

    /**
     * Replaces the whole map with the rows of the issue table, so database must already be set, as
     * initialize does. The read, the rebuild and the close all run under lock, so saveIssue and
     * saveAllIssues cannot interleave with it.
     */
    private void loadIssues() {
        synchronized (lock) {
            SQLiteDatabase db = database.getReadableDatabase();

            Cursor c = db.rawQuery("SELECT  * FROM issue", null);
            // A new map is made even when the table is empty, so afterwards getIssues returns an
            // empty list rather than null.
            issues = new HashMap<>();

            if (c.moveToFirst()) {
                do {
                    // Rows whose first column, the id, is null or empty are skipped, so every key
                    // in the map is a non-empty string.
                    if (c.getCount() == 0 || c.isNull(0)) {
                        continue;
                    }

                    String id = c.getString(0);
                    if (TextUtils.isEmpty(id)) {
                        continue;
                    }

                    Issue parsedLocalIssue = new Issue();

                    // "SELECT *" columns are positional, so indices 0 to 17 must follow the
                    // table's column order as read here: id, name, end_page, xform_capable,
                    // publish_date, page_width, page_height, bookmark, download_pages, progress,
                    // is_downloading, last_time_read, share_url, dynamic_content, xform_hotspots,
                    // xform_texts, xform_categories, asset_version. These are the names saveIssue
                    // writes.
                    parsedLocalIssue.setId(id);
                    parsedLocalIssue.setName(c.getString(1));
                    parsedLocalIssue.setEndPage(c.getInt(2));
                    // Booleans written through ContentValues are read back as integers, and any
                    // non-zero value counts as true.
                    parsedLocalIssue.setXFormCapable(c.getInt(3) != 0);
                    parsedLocalIssue.setPublishDate(c.getString(4));
                    parsedLocalIssue.setPageWidth(c.getInt(5));
                    parsedLocalIssue.setPageHeight(c.getInt(6));
                    // The bookmark column holds JSON. PageReference falls back to page 1 when the
                    // key is missing or the text does not parse.
                    parsedLocalIssue.setBookmark(new PageReference(c.getString(7)));
                    parsedLocalIssue.setDownloadPagesJson(c.getString(8));
                    parsedLocalIssue.setProgress(c.getInt(9));
                    parsedLocalIssue.setDownloading(c.getInt(10) != 0);
                    // saveIssue stores last_time_read as a decimal string, so every row must hold
                    // a number here or parseLong throws NumberFormatException.
                    parsedLocalIssue.setLastTimeRead(Long.parseLong(c.getString(11)));
                    parsedLocalIssue.setShareUrl(c.getString(12));
                    parsedLocalIssue.setDynamicContentJson(c.getString(13));
                    parsedLocalIssue.setXFormHotspotsJson(c.getString(14));
                    parsedLocalIssue.setXFormArticlesJson(c.getString(15));
                    parsedLocalIssue.setXFormCategoriesJson(c.getString(16));
                    parsedLocalIssue.setAssetVersion(c.getInt(17));

                    // Add to the issues HashMap.
                    issues.put(parsedLocalIssue.getId(), parsedLocalIssue);

                } while (c.moveToNext());
            }
            // Both the cursor and the database are closed before the lock is released.
            c.close();
            db.close();
        }
    }

    /**
     * Removes, in the background, the local data of every issue that has not been read for more than a week.
     */
    private void removeStaleIssues() {
        // Nothing is scheduled before initialize has filled the map, or when the map is empty.
        if (issues == null || issues.isEmpty()) {
            return;
        }
        // Current time in seconds, the unit the comparison below uses for getLastTimeRead.
        final long nowSeconds = System.currentTimeMillis() / 1000L;
        // The background task iterates this snapshot, so map changes made on other threads
        // meanwhile do not disturb the loop.
        final HashMap<String, Issue> issuesCopy = new HashMap<>(issues);

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for (Issue item : issuesCopy.values()) {
                    // 60*60*24*7 is 604800 seconds. For example, last read at 1000000 with now at
                    // 1700000 gives 700000, which is greater than 604800, so the issue is removed;
                    // a gap of exactly 604800 is kept. Entries stay in the map, and only
                    // removeIssue is called on them.
                    if (nowSeconds - item.getLastTimeRead() > 60 * 60 * 24 * 7) {
                        item.removeIssue();
                    }
                }
            }
        });
    }

    public Issue getIssue(String issueId) {
        // Returns null before initialize, or when the id is not cached.
        return issues == null ? null : issues.get(issueId);
    }

    /**
     * Requires initialize to have run, because issues is dereferenced without a null check. The
     * result is always written to the database and returned.
     */
    public Issue storeIssue(Issue storedItem) {

        // For a known id, the value returned by copyFrom on the cached object is what gets saved
        // and returned. Otherwise the new object itself becomes the cached instance. The lookup
        // happens outside the lock, and only the put is inside it.
        Issue collectedStoredItem = issues.get(storedItem.getId());
        if (collectedStoredItem != null) {
            collectedStoredItem = collectedStoredItem.copyFrom(storedItem);
        } else {
            collectedStoredItem = storedItem;
            synchronized (lock) {
                issues.put(collectedStoredItem.getId(), collectedStoredItem);
            }
        }
        saveIssue(collectedStoredItem);
        return collectedStoredItem;
    }

    /**
     * Order matters: loadIssues needs the helper, and removeStaleIssues needs the filled map.
     */
    public void initialize(Context context) {
        database = new CollectedIssuesDbHelper(context);
        loadIssues();
        removeStaleIssues();
    }

    public void clearLocalData(final BaseActivity activity) {
        // Returns at once before initialize, with no issues, or with no activity. Otherwise it
        // shows a progress message and does the work on a background thread.
        if (issues == null || issues.isEmpty() || activity == null) {
            return;
        }
        activity.showMessage(activity.getString(R.string.clear_local_data_progress_title), null);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The whole pass holds the lock, so saves and loads wait until it ends.
                synchronized (lock) {
                    try {
                        ArrayList<Issue> allAccessedIssues = new ArrayList<>();
                        // Only issues with non-zero progress count as accessed, and the rest are
                        // left untouched.
                        for (Issue item : issues.values()) {
                            if (item.getProgress() != 0) {
                                allAccessedIssues.add(item);
                            }
                        }
                        int count = 0;
                        int total = allAccessedIssues.size();

                        //Remove all the pages of all the accessed issues.
                        for (Issue item : allAccessedIssues) {
                            count++;
                            if (item != null) {
                                // The resource string is a format taking the 1-based count and the
                                // total. With three accessed issues it is filled with 1 and 3,
                                // then 2 and 3, then 3 and 3. Locale.UK fixes the number
                                // formatting whatever the device locale.
                                String message = String.format(
                                        Locale.UK,
                                        activity.getString(R.string.clear_local_data_progress_description),
                                        count,
                                        total
                                );
                                activity.showMessage(null, message);
                                item.removeIssue();

                                //Remove the whole folder.
                                File storageDir = activity.getDir("storage", 0);
                                AppUtils.deleteRecursive(storageDir);
                                storageDir.mkdirs();
                            }
                        }
                        // Clears the shown title and description once every accessed issue has
                        // been handled.
                        activity.showMessage((String) null, null);
                    } catch (Exception ignored) {
                    } finally {
                        // An exception ends the pass early and is not reported, but the dialog is
                        // dismissed in every case.
                        activity.dismissDialog();
                    }
                }
            }
        });
    }

    /**
     * Resolves the magazine's issue by the strategy named in each case and hands it to callback,
     * all on a new thread. Nothing happens when callback is null. Orders 0, 3 and 5 can fall back
     * to a template from cacheMagazine, so they never call errorCallback.
     */
    public void getIssueInOrder(final Magazine magazine, final int order, final IssueCallback callback, final ResultCallback<String> errorCallback) {
        if (callback != null) {
            // The id is read before the thread starts, so magazine must be non-null here.
            final String id = magazine.getId();
            new Thread(new Runnable() {
                @Override
                @SuppressWarnings("Duplicates")
                public void run() {
                    switch (order) {
                        // Only cache, create from the magazine on miss
                        case 0: {
                            Issue cachedIssue = issues.get(id);

                            //Cache the issue.
                            if (cachedIssue == null) {
                                // On a miss the magazine becomes a cached template, so this order
                                // always ends with callback.
                                cachedIssue = cacheMagazine(magazine);
                            }

                            callback.onIssueReceived(cachedIssue);
                            break;
                        }
                        // Only cache, fail on miss
                        case 1: {
                            Issue cachedIssue = issues.get(id);

                            if (cachedIssue != null) {
                                callback.onIssueReceived(cachedIssue);
                            } else if (errorCallback != null) {
                                // A cache miss reports null to errorCallback, not a message.
                                errorCallback.onResult(null);
                            }
                            break;
                        }
                        // Favor cache, then fetch, fail on miss
                        case 2: {
                            Issue cachedIssue = issues.get(id);

                            if (cachedIssue != null) {
                                callback.onIssueReceived(cachedIssue);
                            } else {
                                fetchIssue(id, callback, errorCallback);
                            }
                            break;
                        }
                        // Favor cache, then fetch
                        case 3: {
                            Issue cachedIssue = issues.get(id);

                            if (cachedIssue != null) {
                                callback.onIssueReceived(cachedIssue);
                            } else {
                                // The replacement failure callback ignores the message and caches
                                // a template, so this order never uses errorCallback.
                                fetchIssue(id, callback, new ResultCallback<String>() {
                                    @Override
                                    public void onResult(String result) {
                                        //Fetch failed, cache instead
                                        callback.onIssueReceived(cacheMagazine(magazine));
                                    }
                                });
                            }
                            break;
                        }
                        // Favor fetch, then cache, fail on miss
                        case 4: {
                            // A fresh fetch is tried first. Only on failure is the cache
                            // consulted, and the server message goes to errorCallback when the id
                            // is not cached.
                            fetchIssue(id, callback, new ResultCallback<String>() {
                                @Override
                                public void onResult(String result) {
                                    Issue cachedIssue = issues.get(id);

                                    if (cachedIssue != null) {
                                        callback.onIssueReceived(cachedIssue);
                                    } else if (errorCallback != null) {
                                        errorCallback.onResult(result);
                                    }
                                }
                            });
                            break;
                        }
                        // Favor fetch, then cache, no fail on miss
                        case 5: {
                            // Same as order 4, except that a cache miss after a failed fetch falls
                            // back to a template.
                            fetchIssue(id, callback, new ResultCallback<String>() {
                                @Override
                                public void onResult(String result) {
                                    Issue cachedIssue = issues.get(id);

                                    if (cachedIssue != null) {
                                        callback.onIssueReceived(cachedIssue);
                                    } else {
                                        callback.onIssueReceived(cacheMagazine(magazine));
                                    }
                                }
                            });
                            break;
                        }
                        // Only fetch, fail on miss
                        case 6: {
                            // The cache is never read here, though a successful fetch still
                            // updates it through storeIssue.
                            fetchIssue(id, callback, errorCallback);
                            break;
                        }
                        // Favor fetch, then cache, fail on fetch miss
                        case 7: {
                            fetchIssue(id, callback, new ResultCallback<String>() {
                                @Override
                                public void onResult(String result) {
                                    // A null or empty failure message falls back to the cache,
                                    // while a non-empty one goes straight to errorCallback. For
                                    // example, a failure with "" and a cached id delivers the
                                    // cached issue, but a failure with "timeout" reports "timeout"
                                    // even if the id is cached.
                                    if (TextUtils.isEmpty(result)) {
                                        Issue cachedIssue = issues.get(id);

                                        if (cachedIssue != null) {
                                            callback.onIssueReceived(cachedIssue);
                                        } else if (errorCallback != null) {
                                            errorCallback.onResult(result);
                                        }
                                    } else {
                                        if (errorCallback != null) {
                                            errorCallback.onResult(result);
                                        }
                                    }
                                }
                            });
                            break;
                        }
                        default: {
                            // Any order outside 0 to 7 calls neither callback; it is only logged
                            // and reported to Crashlytics.
                            Logger.logError("Faulty IssueGetOrder! (" + order + ")");
                            Crashlytics.logException(new Exception(String.format(Locale.UK, "Invalid getIssueOrder %d", order)));
                            break;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Gets an issue when only the issue id is available. Orders that would need a magazine
     * to make a template are changed to the matching order that fails on a miss instead.
     *
     * @param ID            The id of the issue.
     * @param order         The order in which to execute the fetch request.
     * @param callback      A callback which is called when the issue is ready.
     * @param errorCallback A callback which is called when something goes wrong during execution.
     */
    public void getIssueByIdInOrder(final String ID, final int order, final IssueCallback callback, final ResultCallback<String> errorCallback) {
        // A null id or callback returns silently and starts no thread.
        if (ID == null || callback == null) {
            return;
        }
        int newOrder = order;

        // Orders 0, 3 and 5 need a Magazine for cacheMagazine, so they become 1, 2 and 4, which
        // fail on a miss instead. For example, order 3 runs as 2: cache first, then fetch, with
        // errors sent to errorCallback.
        if (order == 0) {
            newOrder = 1;
            Logger.logWarning("Can't getInstance make a template with only an id. Send a magazine as the first parameter instead. Order changed to CacheError");
        } else if (order == 3) {
            newOrder = 2;
            Logger.logWarning("Can't getInstance make a template with only an id. Send a magazine as the first parameter instead. Order changed to CacheFetchError");
        } else if (order == 5) {
            newOrder = 4;
            Logger.logWarning("Can't getInstance make a template with only an id. Send a magazine as the first parameter instead. Order changed to FetchCacheError");
        }
        final int resolvedOrder = newOrder;

        new Thread(new Runnable() {
            @Override
            @SuppressWarnings("Duplicates")
            public void run() {
                // After the remapping only 1, 2, 4, 6 and 7 have cases here, each behaving as the
                // same number does in getIssueInOrder. Any other value reaches default.
                switch (resolvedOrder) {
                    // Only cache, fail on miss
                    case 1: {
                        Issue cachedIssue = issues.get(ID);

                        if (cachedIssue != null) {
                            callback.onIssueReceived(cachedIssue);
                        } else if (errorCallback != null) {
                            errorCallback.onResult(null);
                        }
                        break;
                    }
                    // Favor cache, then fetch, fail on miss
                    case 2: {
                        Issue cachedIssue = issues.get(ID);

                        if (cachedIssue != null) {
                            callback.onIssueReceived(cachedIssue);
                        } else {
                            fetchIssue(ID, callback, errorCallback);
                        }
                        break;
                    }
                    // Favor fetch, then cache, fail on miss
                    case 4: {
                        fetchIssue(ID, callback, new ResultCallback<String>() {
                            @Override
                            public void onResult(String result) {
                                Issue cachedIssue = issues.get(ID);

                                if (cachedIssue != null) {
                                    callback.onIssueReceived(cachedIssue);
                                } else if (errorCallback != null) {
                                    errorCallback.onResult(result);
                                }
                            }
                        });
                        break;
                    }
                    // Only fetch, fail on miss
                    case 6: {
                        fetchIssue(ID, callback, errorCallback);
                        break;
                    }
                    // Favor fetch, then cache, fail on fetch miss
                    case 7: {
                        fetchIssue(ID, callback, new ResultCallback<String>() {
                            @Override
                            public void onResult(String result) {
                                // As in order 7 of getIssueInOrder, only a null or empty failure
                                // message falls back to the cache.
                                if (TextUtils.isEmpty(result)) {
                                    Issue cachedIssue = issues.get(ID);

                                    if (cachedIssue != null) {
                                        callback.onIssueReceived(cachedIssue);
                                    } else if (errorCallback != null) {
                                        errorCallback.onResult(result);
                                    }
                                } else {
                                    if (errorCallback != null) {
                                        errorCallback.onResult(result);
                                    }
                                }
                            }
                        });
                        break;
                    }
                    default: {
                        Logger.logError("Faulty IssueGetOrder! (" + resolvedOrder + ")");
                        Crashlytics.logException(new Exception(String.format(Locale.UK, "Invalid getIssueOrder %d", resolvedOrder)));
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Converts a legacy record into an Issue and stores it like a fetched one, merging with any
     * cached issue of the same id. Null input is ignored.
     */
    public void storeLegacyIssue(IssueData legacyIssue) {
        if (legacyIssue == null) {
            return;
        }
        Logger.logDebug("storeLegacyIssue called for legacyIssue with ID: " + legacyIssue.id);
        Issue storedItem = new Issue(legacyIssue);
        storeIssue(storedItem);
    }

    public ArrayList<Issue> getIssues() {
        // Returns a fresh list on each call, so callers can change it without touching the map.
        // Its order follows HashMap iteration and is unspecified. Returns null before initialize.
        return issues == null ? null : new ArrayList<>(issues.values());
    }

    /**
     * Writes one issue as a row, and CONFLICT_REPLACE swaps out any row that conflicts on a unique
     * key. A null issue or one with an empty id is returned unchanged without a write. Otherwise
     * the same object is returned after the write.
     */
    public Issue saveIssue(Issue issue) {
        if (issue == null || TextUtils.isEmpty(issue.getId())) {
            return issue;
        }

        synchronized (lock) {
            Logger.logInfo("Attempting to add/update rows with issue id '" + issue.getId() + "' in the IssueDatabase");
            SQLiteDatabase db = database.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("id", issue.getId());
            values.put("name", issue.getName());
            values.put("end_page", issue.getEndPage());
            values.put("xform_capable", issue.isXFormCapable());
            values.put("publish_date", issue.getPublishDate());
            values.put("page_width", issue.getPageWidth());
            values.put("page_height", issue.getPageHeight());
            // The bookmark is stored as JSON and read back through PageReference(String) in
            // loadIssues.
            values.put("bookmark", AppUtils.toJson(issue.getBookmark()));
            values.put("download_pages", issue.getDownloadPagesJson());
            values.put("progress", issue.getProgress());
            values.put("is_downloading", issue.isDownloading());
            // Stored as a string, which loadIssues parses back with parseLong.
            values.put("last_time_read", String.valueOf(issue.getLastTimeRead()));
            values.put("share_url", issue.getShareUrl());
            values.put("dynamic_content", issue.getDynamicContentJson());
            values.put("xform_hotspots", issue.getXFormHotspotsJson());
            values.put("xform_texts", issue.getXFormArticlesJson());
            values.put("xform_categories", issue.getXFormCategoriesJson());
            values.put("asset_version", issue.getAssetVersion());

            //Update the data if it already exists. Insert it if not.
            Logger.logInfo("Updated/added row with id '" + db.insertWithOnConflict("issue", null, values, SQLiteDatabase.CONFLICT_REPLACE) + "' in the IssueDatabase.");
            // Closed inside the lock after every save; the next call reopens it through the
            // helper.
            db.close();
        }
        return issue;
    }

    /**
     * Rewrites every cached issue with the same column mapping as saveIssue, on one connection
     * under the lock. Requires initialize to have run. Unlike saveIssue, it does not skip issues
     * with empty ids.
     */
    public void saveAllIssues() {
        synchronized (lock) {
            SQLiteDatabase db = database.getWritableDatabase();

            for (Issue issue : issues.values()) {
                ContentValues values = new ContentValues();
                values.put("id", issue.getId());
                values.put("name", issue.getName());
                values.put("end_page", issue.getEndPage());
                values.put("xform_capable", issue.isXFormCapable());
                values.put("publish_date", issue.getPublishDate());
                values.put("page_width", issue.getPageWidth());
                values.put("page_height", issue.getPageHeight());
                values.put("bookmark", AppUtils.toJson(issue.getBookmark()));
                values.put("download_pages", issue.getDownloadPagesJson());
                values.put("progress", issue.getProgress());
                values.put("is_downloading", issue.isDownloading());
                values.put("last_time_read", String.valueOf(issue.getLastTimeRead()));
                values.put("share_url", issue.getShareUrl());
                values.put("dynamic_content", issue.getDynamicContentJson());
                values.put("xform_hotspots", issue.getXFormHotspotsJson());
                values.put("xform_texts", issue.getXFormArticlesJson());
                values.put("xform_categories", issue.getXFormCategoriesJson());
                values.put("asset_version", issue.getAssetVersion());

                //Update the data if it already exists. Insert it if not.
                Logger.logInfo("Updated/added row with id '" + db.insertWithOnConflict("issue", null, values, SQLiteDatabase.CONFLICT_REPLACE) + "' in the IssueDatabase.");
            }
            db.close();
        }
    }

    /**
     * Guards every database access, every change to the issue map and the clear-local-data pass.
     * It is assigned before the constructor body runs, despite being declared last.
     */
    private final Object lock = new Object();
}
