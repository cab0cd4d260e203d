/*
 * Declares one contract for a transition: timing settings (duration, start delay, interpolator),
 * adding and excluding targets by id, view or class, listener registration, capturing start and
 * end values, creating the animator, and queries for name, targets and properties. Every setter
 * returns TransitionCompat so calls can be chained. The boolean target forms match
 * TransitionImpl's, which TransitionCompatImpl works over.
 */
package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.support.transition.Transition;
import android.support.transition.Transition.TransitionListener;
import android.support.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * The settings and queries of a transition, implemented by {@link TransitionCompatImpl} over a
 * {@link TransitionImpl}.
 */
abstract class TransitionCompat {

  /**
   * Receives the Transition and a delegate object for an implementation to keep.
   */
  public abstract void init(Transition transition, Object delegate);

  public abstract long getDuration();

  public abstract TransitionCompat setDuration(long duration);

  public abstract long getStartDelay();

  public abstract TransitionCompat setStartDelay(long startDelay);

  public abstract TimeInterpolator getInterpolator();

  public abstract TransitionCompat setInterpolator(TimeInterpolator timeInterpolator);

  public abstract TransitionCompat addTarget(int targetId);

  /**
   * In TransitionImpl, true adds the target and false removes it again.
   */
  public abstract TransitionCompat addTarget(int targetId, boolean includeTarget);

  public abstract TransitionCompat addTarget(View target);

  public abstract TransitionCompat addTarget(View target, boolean includeTarget);

  public abstract TransitionCompat addTarget(Class targetType, boolean includeTarget);

  public abstract TransitionCompat excludeTarget(int targetId);

  /**
   * The flag form of excluding a target. The one-argument forms in TransitionImpl pass true.
   */
  public abstract TransitionCompat excludeTarget(int targetId, boolean exclude);

  public abstract TransitionCompat excludeTarget(View target);

  public abstract TransitionCompat excludeTarget(View target, boolean exclude);

  public abstract TransitionCompat excludeTarget(Class type, boolean exclude);

  public abstract TransitionCompat addListener(TransitionListener listener);

  public abstract TransitionCompat removeListener(TransitionListener listener);

  /**
   * Builds the animator from the values captured at the start and end of the scene change.
   */
  public abstract Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
      TransitionValues endValues);

  public abstract void captureStartValues(TransitionValues transitionValues);

  public abstract void captureEndValues(TransitionValues transitionValues);

  /**
   * The start flag chooses between the values captured at the start and those captured at the end
   * for the view.
   */
  public abstract TransitionValues getTransitionValues(View view, boolean start);

  public abstract String getName();

  public abstract List<Integer> getTargetIds();

  public abstract List<View> getTargetViews();

  public abstract String[] getTransitionProperties();
}
