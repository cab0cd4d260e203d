package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the {@link ViewBindable}s registered while it is the current injector and binds their
 * views once the layout is there.
 */
public class FragmentInjector {

  private static FragmentInjector current;

  private final List<ViewBindable> targets = new ArrayList<>();

  /**
   * Makes {@code next} (may be null) the current injector and returns the previous one.
   */
  public static FragmentInjector swap(FragmentInjector next) {
    FragmentInjector previous = current;
    current = next;
    return previous;
  }

  /**
   * Adds {@code target} to the current injector; does nothing when none is current.
   */
  public static void register(ViewBindable target) {
    if (current != null) {
      current.targets.add(target);
    }
  }

  public void injectViews(ViewFinder finder) {
    for (ViewBindable target : targets) {
      target.bindViews(finder);
    }
  }
}
