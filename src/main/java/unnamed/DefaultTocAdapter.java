/*
 * Creates TocAdapters and sets the protected context field, which the TocAdapter constructor
 * leaves unset but which loadIssue and getView use.
 */
package unnamed;

import android.content.Context;

public final class DefaultTocAdapter extends TocAdapter {
    private Context _context;

    private DefaultTocAdapter(Context context) {
        super(context);
        this._context = context;
        initContext();
    }

    private void initContext() {
        this.context = _context;
    }

    public static DefaultTocAdapter create(Context context) {
        return new DefaultTocAdapter(context);
    }

}
