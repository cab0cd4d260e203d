package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the activity intent builders.
 */
public abstract class IntentBuilderBase<I extends IntentBuilderBase<I>> {

  protected final Context context;
  protected final Intent intent;
  /** Activity options, may be null. */
  protected Bundle options;

  public IntentBuilderBase(Context context, Class<?> activity) {
    this.context = context;
    this.intent = new Intent(context, activity);
  }

  @SuppressWarnings("unchecked")
  public I extra(String name, String value) {
    intent.putExtra(name, value);
    return (I) this;
  }

  @SuppressWarnings("unchecked")
  public I extra(String name, int value) {
    intent.putExtra(name, value);
    return (I) this;
  }

  @SuppressWarnings("unchecked")
  public I flags(int flags) {
    intent.setFlags(flags);
    return (I) this;
  }

  public ActivityLaunch start() {
    return startForResult(-1);
  }

  public abstract ActivityLaunch startForResult(int requestCode);
}
