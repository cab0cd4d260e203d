package unnamed;

import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Moves the issues of the old library (versions before 2) into StorageManager. Calls back exactly
 * once: Success when there is nothing left to migrate, Failed when the old records can't be read,
 * so the version stays and the next launch tries again.
 */
public class LibraryMigrator {

    /**
     * The old library's issue records, a JSON array of IssueData in the app preferences.
     */
    static final String LEGACY_ISSUES_KEY = "valnomex_lib_issues";

    public enum Result {
        Success,
        Failed
    }

    public void migrate(int fromVersion, SharedPreferences prefs, ResultCallback<Result> done) {
        done.onResult(migrateIssues(fromVersion, prefs));
    }

    private Result migrateIssues(int fromVersion, SharedPreferences prefs) {
        String json = prefs.getString(LEGACY_ISSUES_KEY, null);
        // Version 2 is the current library.
        if (fromVersion >= 2 || json == null) {
            return Result.Success;
        }

        try {
            IssueData[] legacyIssues = new Gson().fromJson(json, IssueData[].class);
            if (legacyIssues != null) {
                for (IssueData legacyIssue : legacyIssues) {
                    StorageManager.getInstance().storeLegacyIssue(legacyIssue);
                }
            }
        } catch (RuntimeException e) {
            Logger.logVerbose(e);
            return Result.Failed;
        }

        prefs.edit().remove(LEGACY_ISSUES_KEY).apply();
        return Result.Success;
    }
}
