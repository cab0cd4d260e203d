package unnamed;

import android.animation.AnimatorListenerAdapter;

/**
 * An {@link android.animation.Animator.AnimatorListener} with empty bodies; callers override the
 * one they need.
 */
public class AnimatorEndListener extends AnimatorListenerAdapter {
}
