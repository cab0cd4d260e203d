/*
 * Creates AppWebViewClient instances from a Context. The inherited activity is filled only when
 * the context is an Activity; otherwise a warning is logged and activity stays null, which turns
 * off the parent's activity-dependent handling.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class ContextWebViewClient
        extends AppWebViewClient
{

    private Context context;

    private ContextWebViewClient(Context context) {
        this.context = context;
        populateActivity();
    }

    public static ContextWebViewClient create(Context context) {
        return new ContextWebViewClient(context);
    }

    private void populateActivity() {
        if (context instanceof Activity) {
            activity = ((Activity) context);
        } else {
            Log.w("WebViewClient_", "Due to Context class " + context.getClass().getSimpleName() + ", the @RootContext Activity won't be populated");
        }
    }

}
