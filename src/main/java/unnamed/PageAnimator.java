/*
 * Runs one zoom animation at a time on a page view. Each frame zooms around a fixed point, and a
 * sharp render follows only when the animation ends on its own.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;

import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Animates the zoom of a page view about a fixed point, then renders the parts for the new zoom.
 */
public class PageAnimator {

    private static final long ZOOM_DURATION = 250;

    private final PageView pageView;
    private ValueAnimator zoomAnimator;

    public PageAnimator(PageView pageView) {
        this.pageView = pageView;
    }

    public void animateZoom(float centerX, float centerY, float fromZoom, float toZoom) {
        // Any running zoom is cancelled first, so its end does not render over the new one.
        stopAll();
        final PointF center = new PointF(centerX, centerY);
        zoomAnimator = ValueAnimator.ofFloat(fromZoom, toZoom);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.setDuration(ZOOM_DURATION);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame passes the absolute zoom rather than a step, so skipped frames do not
                // change where the zoom ends.
                pageView.zoomAround((Float) animation.getAnimatedValue(), center);
            }
        });
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator.cancel also calls onAnimationEnd, and this flag keeps a cancelled
                // zoom from rendering.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    pageView.updateRendering();
                }
            }
        });
        zoomAnimator.start();
    }

    public void stopAll() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
    }

    /**
     * False after stopAll and once the animation has finished.
     */
    public boolean isAnimating() {
        return zoomAnimator != null && zoomAnimator.isRunning();
    }
}
