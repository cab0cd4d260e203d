package unnamed;

import android.os.Bundle;

/**
 * Base of the fragment builders: collects the fragment's arguments.
 */
public abstract class FragmentBuilder<I extends FragmentBuilder<I, F>, F> {

  protected final Bundle arguments = new Bundle();

  public abstract F build();
}
