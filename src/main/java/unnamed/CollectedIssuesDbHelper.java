/*
 * Creates and migrates the local SQLite database "CollectedIssues.db" at schema version 2, which
 * holds a single issue table.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CollectedIssuesDbHelper extends SQLiteOpenHelper {

    public CollectedIssuesDbHelper(Context context) {
        super(context, "CollectedIssues.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the text primary key; every other column is plain TEXT or INTEGER with no
        // constraints.
        db.execSQL("CREATE TABLE issue (id TEXT PRIMARY KEY,name TEXT,end_page INTEGER,xform_capable INTEGER,publish_date TEXT,page_width INTEGER,page_height INTEGER,bookmark INTEGER,download_pages TEXT,progress INTEGER,is_downloading INTEGER,last_time_read TEXT,share_url TEXT,dynamic_content TEXT,xform_hotspots TEXT,xform_texts TEXT,xform_categories TEXT,asset_version INTEGER )");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade runs the same steps as an upgrade, chosen by the target version.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps depend only on newVersion, not oldVersion; case 1 has no break, so after
        // recreating the table it also runs the case 2 statement.
        switch (newVersion) {
            case 1:
                // Drops issue table.
                db.execSQL("DROP TABLE IF EXISTS issue");
                onCreate(db);
            case 2:
                db.execSQL("ALTER TABLE issue ADD COLUMN asset_version INTEGER");
                break;
        }
    }
}
