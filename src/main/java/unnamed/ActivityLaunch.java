package unnamed;

import android.content.Context;

/**
 * Returned by an intent builder once the activity was started.
 */
public class ActivityLaunch {

  private final Context context;

  public ActivityLaunch(Context context) {
    this.context = context;
  }
}
