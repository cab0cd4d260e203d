/*
 * Extends the support Transition with boolean target forms that call either addTarget or
 * removeTarget, and one-argument excludeTarget forms that pass true to the inherited two-argument
 * form. It also adds its own Listener, whose callbacks receive this TransitionImpl instead of a
 * plain Transition. Each Listener is wrapped in a TransitionListener stored in wrappers. That map
 * lets removeListener unregister the very wrapper that addListener registered.
 */
package unnamed;

import android.support.transition.Transition;
import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The support library transition with the include/exclude flag forms and a listener that receives
 * this object, as {@link TransitionCompatImpl} uses them.
 */
abstract class TransitionImpl extends Transition {

  /**
   * Has no resume callback. The wrapper's onTransitionResume does nothing.
   */
  interface Listener {

    void onTransitionStart(TransitionImpl transition);

    void onTransitionEnd(TransitionImpl transition);

    void onTransitionCancel(TransitionImpl transition);

    void onTransitionPause(TransitionImpl transition);
  }

  /**
   * Keyed by Listener using HashMap equality. An entry lives from addListener until
   * removeListener.
   */
  private final Map<Listener, TransitionListener> wrappers = new HashMap<>();

  /**
   * A false flag removes a target added earlier; it does not exclude the target.
   */
  public TransitionImpl addTarget(int targetId, boolean includeTarget) {
    if (includeTarget) {
      addTarget(targetId);
    } else {
      removeTarget(targetId);
    }
    return this;
  }

  public TransitionImpl addTarget(View target, boolean includeTarget) {
    if (includeTarget) {
      addTarget(target);
    } else {
      removeTarget(target);
    }
    return this;
  }

  public TransitionImpl addTarget(Class targetType, boolean includeTarget) {
    if (includeTarget) {
      addTarget(targetType);
    } else {
      removeTarget(targetType);
    }
    return this;
  }

  public TransitionImpl excludeTarget(int targetId) {
    // Delegates to the inherited Transition.excludeTarget(int, boolean), which has no override
    // here.
    excludeTarget(targetId, true);
    return this;
  }

  public TransitionImpl excludeTarget(View target) {
    excludeTarget(target, true);
    return this;
  }

  public List<View> getTargetViews() {
    // Returns the views added through addTarget(View).
    return getTargets();
  }

  public TransitionImpl addListener(final Listener listener) {
    // Each callback passes TransitionImpl.this, not the Transition argument it receives.
    TransitionListener wrapper = new TransitionListener() {
      @Override
      public void onTransitionStart(Transition transition) {
        listener.onTransitionStart(TransitionImpl.this);
      }

      @Override
      public void onTransitionEnd(Transition transition) {
        listener.onTransitionEnd(TransitionImpl.this);
      }

      @Override
      public void onTransitionCancel(Transition transition) {
        listener.onTransitionCancel(TransitionImpl.this);
      }

      @Override
      public void onTransitionPause(Transition transition) {
        listener.onTransitionPause(TransitionImpl.this);
      }

      @Override
      public void onTransitionResume(Transition transition) {
      }
    };
    // Adding the same listener twice leaves two wrappers registered but keeps only the second in
    // the map. A single removeListener then unregisters only that second one.
    wrappers.put(listener, wrapper);
    // Resolves to the inherited addListener(TransitionListener) because of the argument type.
    addListener(wrapper);
    return this;
  }

  public TransitionImpl removeListener(Listener listener) {
    // A listener that was never added gives null here, and nothing is removed.
    TransitionListener wrapper = wrappers.remove(listener);
    if (wrapper != null) {
      removeListener(wrapper);
    }
    return this;
  }
}
