package unnamed;

import android.view.animation.Animation;

/**
 * An {@link Animation.AnimationListener} with empty bodies; callers override the one they need.
 */
public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }
}
