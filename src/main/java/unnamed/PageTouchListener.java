/*
 * Feeds each touch event first to a scale detector, and to a gesture detector only while no pinch
 * is in progress, so a pinch never pans. Flags record whether a pan or a pinch happened. When the
 * finger lifts, they trigger one sharper render of the page and are reset.
 */
package unnamed;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Gestures of a page view: drag pans, pinch zooms within the view's min/max zoom, double tap zooms
 * in (or back out when zoomed), single tap goes to PageView.onSingleTap. While the page is zoomed
 * the pager does not take the drag, so it pans the page instead.
 */
public class PageTouchListener implements View.OnTouchListener {

    private final PageView pageView;
    private final PageAnimator animator;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private boolean scrolling = false;
    private boolean scaling = false;

    public PageTouchListener(PageView pageView, PageAnimator animator) {
        this.pageView = pageView;
        this.animator = animator;
        gestureDetector = new GestureDetector(pageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the moves and taps that follow it.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!PageTouchListener.this.pageView.isScrollable()) {
                    return false;
                }
                scrolling = true;
                // The detector reports distance as the previous position minus the current one, so
                // it is negated to move the page with the finger.
                PageTouchListener.this.pageView.scrollBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return PageTouchListener.this.pageView.onSingleTap(e.getX(), e.getY());
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                PageView view = PageTouchListener.this.pageView;
                if (view.isZoomed()) {
                    view.resetZoom();
                } else {
                    // Zooms to the point midway between the limits: with min 1 and max 4 the
                    // target is 2.5.
                    view.animateZoom(e.getX(), e.getY(), (view.getMinZoom() + view.getMaxZoom()) / 2f);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(pageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                // A running zoom animation is stopped so it does not fight the pinch.
                PageTouchListener.this.animator.stopAll();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                PageView view = PageTouchListener.this.pageView;
                float zoom = view.getZoom();
                // The target is clamped first and the step is derived from it: at zoom 3 with max
                // 4, a factor of 1.5 gives 4.5, clamped to 4, so zoomBy gets 4/3.
                float target = RangeUtils.clamp(zoom * detector.getScaleFactor(), view.getMinZoom(), view.getMaxZoom());
                view.zoomBy(target / zoom, new PointF(detector.getFocusX(), detector.getFocusY()));
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            ViewParent parent = v.getParent();
            // Checked on each new pointer: a zoomed page or a second finger keeps the parent from
            // taking over the gesture.
            if (parent != null && (pageView.isZoomed() || event.getPointerCount() > 1)) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Renders only after a real pan or pinch, not after a plain tap.
            if (scrolling || scaling) {
                scrolling = false;
                scaling = false;
                pageView.updateRendering();
            }
        }
        // Every event is consumed so the view keeps receiving the whole gesture.
        return true;
    }

    public boolean isScrolling() {
        return scrolling;
    }
}
