package unnamed;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectedIssuesDbHelperTest {

    private static boolean hasColumn(SQLiteDatabase db, String column) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(issue)", null)) {
            while (c.moveToNext()) {
                if (column.equals(c.getString(c.getColumnIndex("name")))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void versionOneDatabaseGainsAssetVersionOnUpgrade() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("CollectedIssues.db");
        // mkdirs because the databases directory may not exist yet in a fresh app.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE issue (id TEXT PRIMARY KEY,name TEXT)");
        // Version 1 makes getWritableDatabase run onUpgrade rather than onCreate, since the helper
        // declares a higher version.
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new CollectedIssuesDbHelper(app).getWritableDatabase();
        assertTrue(hasColumn(db, "asset_version"));
        db.close();
    }
}
