package unnamed;

import android.content.Context;

/**
 * Generated form of LibraryMigrator: keeps the context it works for, re-attached after a
 * configuration change.
 */
public final class LibraryMigratorImpl extends LibraryMigrator {

    private Context context;

    private LibraryMigratorImpl(Context context) {
        this.context = context;
    }

    public static LibraryMigratorImpl create(Context context) {
        return new LibraryMigratorImpl(context);
    }

    public void attach(Context context) {
        this.context = context;
    }
}
