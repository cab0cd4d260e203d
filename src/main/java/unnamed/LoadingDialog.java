/*
 * Builds its layout in code as a vertical, centered stack of title, spinner and message; a text
 * view is hidden when it has nothing to show.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress spinner with an optional title and message.
 */
public class LoadingDialog extends Dialog {

  private final TextView titleView;
  private final TextView messageView;

  public LoadingDialog(Context context) {
    super(context);
    // Converts 16 dp to pixels: at density 2 the padding is 32 px on every side.
    int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_HORIZONTAL);
    layout.setPadding(padding, padding, padding, padding);
    titleView = new TextView(context);
    messageView = new TextView(context);
    layout.addView(titleView);
    layout.addView(new ProgressBar(context));
    layout.addView(messageView);
    setContentView(layout);
  }

  /**
   * Runs {@code callback} when the user cancels the dialog; null removes it.
   */
  public void setOnCancelListener(final Runnable callback) {
    // Wraps the Runnable in a platform cancel listener; a null callback passes null, so any
    // earlier listener is cleared.
    setOnCancelListener(callback == null ? null : new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        callback.run();
      }
    });
  }

  /**
   * Title and message may be null for a bare spinner.
   */
  public void setContent(String title, String message) {
    titleView.setText(title);
    // Null and empty both count as empty, so the view is gone and leaves no blank line above the
    // spinner.
    titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    messageView.setText(message);
    messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
  }
}
