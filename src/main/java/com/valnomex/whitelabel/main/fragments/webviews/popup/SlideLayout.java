/*
 * Shows a single child view as a popup that slides in from the bottom after layout, can be dragged
 * down to dismiss, and, when collapsible, can be swiped up to collapse. A one-time global-layout
 * listener centers the child and plays the entry animation. It creates the drag helper only when
 * that animation ends, so touch handling does nothing until then. onInterceptTouchEvent decides
 * when a downward drag starts and hands later events to the helper through onTouchEvent, while
 * computeScroll keeps the helper's settling animations running. The drag callback picks slide-out
 * or snap-back on release and reports the finished and collapsed outcomes to the SlideListener.
 */
package com.valnomex.whitelabel.main.fragments.webviews.popup;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import unnamed.AnimationListenerAdapter;
import com.sothree.slidinguppanel.ViewDragHelper;

public class SlideLayout extends FrameLayout {

    private ViewDragHelper dragHelper;
    /**
     * Id of the pointer that started the gesture; set to -1 on up or cancel so a later move
     * without a new down is ignored.
     */
    private int activePointerId;
    /**
     * Y of the down event; dragDeltaY is measured from it, positive for downward movement.
     */
    private float downY;

    /**
     * Child geometry measured in the layout listener; childTop is the centered top, and
     * childHeight + childTop is the slide-out target used by the release and position callbacks.
     */
    private float parentHeight, childTop;
    private int childHeight;

    /**
     * Gates both starting a drag in onInterceptTouchEvent and forwarding events to the drag helper
     * in onTouchEvent.
     */
    boolean slidable = true;
    /** can only collapse when set to true */
    private boolean collapsible = false;
    /** true when view is currently being dragged */
    private boolean dragging;

    private float dragDeltaY, lastPointerY = -1f;
    /** velocity above which a released view slides out */
    private final float flingThreshold = getResources().getDisplayMetrics().density * 1000f;

    private SlideListener slideListener;

    public SlideLayout(Context context) {
        this(context, null);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Needs a child at index 0; runs after the first layout pass, when heights are known, and
        // removes itself at the end so it runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View child = getChildAt(0);
                parentHeight = getHeight();
                childHeight = child.getHeight();
                // Centers the child vertically, e.g. parent 1000 and child 400 give childTop = 500
                // - 200 = 300; childHeight / 2 is integer division, so an odd height rounds down.
                childTop = (parentHeight / 2) - (childHeight / 2);
                child.setY(childTop);

                // Starts the child one full parent height below its place and moves it back, after
                // a 450 ms delay, over 250 ms with overshoot.
                TranslateAnimation anim = new TranslateAnimation(0, 0, parentHeight, 0);
                anim.setInterpolator(new OvershootInterpolator(1.5f));
                anim.setStartOffset(450);
                anim.setDuration(250);
                anim.setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Until this runs the helper is null, so every touch path skips dragging
                        // and no drag can start during the entry animation.
                        super.onAnimationEnd(animation);
                        // init dragHelper when animation ends
                        dragHelper = ViewDragHelper.create(SlideLayout.this, 0.8f,
                                elasticInterpolator, new SlideDragCallback());
                    }
                });
                child.startAnimation(anim);

                // removeOnGlobalLayoutListener exists only from API 16; older releases need the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Get the Y coordinate of the given pointer
     *
     * @param e the MotionEvent object
     * @param activePointerId the id of the pointer
     * @return the Y coordinate of the pointer. -1 when the pointer is not in the event
     */
    private float getPointerY(MotionEvent e, int activePointerId) {
        try {
            // A negative index means the id is not in this event; callers then stop handling the
            // event.
            if (e.findPointerIndex(activePointerId) < 0) {
                return -1;
            }
            lastPointerY = e.getY(activePointerId);
        } catch (IllegalArgumentException ex) {
            // keep the last known value
        }
        return lastPointerY;
    }

    /**
     * Notifies the listener that the view was collapsed
     *
     * @param releasedChild the captured child view now being released
     * @param yvel the Y velocity of this event (if applicable)
     */
    private void onCollapse(View releasedChild, float yvel) {
        if (slideListener != null) slideListener.onSlideCollapsed();
    }

    private void slideOut(View releasedChild, float yvel) {
        // Before the entry animation ends there is no helper, so nothing slides, but an
        // invalidation is still posted.
        if (dragHelper != null) {
            // slide out
            dragHelper.smoothSlideViewTo(releasedChild, 0,
                    (int) (childHeight + childTop));
        }
        ViewCompat.postInvalidateOnAnimation(SlideLayout.this);
    }

    @Override
    public void computeScroll() {
        // continueSettling advances any smoothSlideViewTo animation one step; invalidating again
        // makes computeScroll run each frame until the helper has settled.
        if (dragHelper != null && dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean returnValue = false;
        final int action = MotionEventCompat.getActionMasked(ev);

        // While disabled, or before the helper exists, touches are never intercepted.
        if (!isEnabled() || dragHelper == null) {
            return returnValue;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                activePointerId = ev.getPointerId(0);
                dragging = false;

                float y = getPointerY(ev, activePointerId);
                if (y != -1) {
                    downY = y;
                    dragDeltaY = 0;
                } else {
                    return returnValue;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activePointerId == -1) {
                    return returnValue;
                }
                float y = getPointerY(ev, activePointerId);
                if (y != -1) {
                    dragDeltaY = y - downY;
                    // A drag starts only downward: with a slop of 16 pixels, a finger 20 pixels
                    // below downY captures the child, while upward movement never does.
                    if (slidable && dragDeltaY > dragHelper.getTouchSlop() && !dragging) {
                        dragging = true;
                        dragHelper.captureChildView(getChildAt(0), 0);
                    }
                } else {
                    return returnValue;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                activePointerId = -1;
                dragging = false;

                // collapse when dragged upwards past the touch slop
                if (collapsible && -dragDeltaY > dragHelper.getTouchSlop()) {
                    onCollapse(dragHelper.getCapturedView(), 0);
                }
                // Clears the helper's captured view and gesture state so the next down starts
                // fresh; returning false leaves up and cancel to the children.
                dragHelper.cancel();
                return returnValue;
            }
        }
        // Lets the helper track the gesture; the layout intercepts only once dragging is set, so
        // taps and upward moves still reach the child.
        dragHelper.shouldInterceptTouchEvent(ev);
        returnValue = dragging;
        return returnValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When enabled, every event is consumed even without a helper, so touches never pass to
        // views behind this layout; exceptions from the helper are swallowed and the event is
        // still consumed.
        if (!isEnabled()) {
            return super.onTouchEvent(ev);
        }
        try {
            if (slidable && dragHelper != null) {
                dragHelper.processTouchEvent(ev);
            }
        } catch (Exception e) {
            // ignore
        }

        // consume the event
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        // ignored, so this layout keeps intercepting touch events
    }


    class SlideDragCallback extends ViewDragHelper.Callback {

        private SlideDragCallback() {
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Any child may be captured; capture is started explicitly by captureChildView on the
            // first child.
            return true;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the child's top at or below 0, while dragging down has no limit.
            return Math.max(top, 0);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // flingThreshold scales with density, e.g. 2000 pixels per second downward on a
            // density-2 screen.
            if (yvel > flingThreshold) { // user flicked
                slideOut(releasedChild, yvel);

            } else if (releasedChild.getTop() >= (childTop + (childHeight / 2))) { // dragged
                slideOut(releasedChild, yvel);
            } else { // snap to position
                dragHelper.smoothSlideViewTo(releasedChild, 0, 0);
                ViewCompat.postInvalidateOnAnimation(SlideLayout.this);
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            invalidate();
            // maxY is the slide-out target, so coming within one pixel of it reports the slide as
            // finished; that branch runs only when a listener is set.
            float maxY = childHeight + childTop;
            if (maxY - top < 1) {
                if (slideListener != null) {
                    dragHelper.cancel();
                    slideListener.onSlideFinished();
                    // keep it at its current position
                    dragHelper.smoothSlideViewTo(changedView, 0, top);
                }
            }

            // alpha lower
            float alpha = 1f - (top / maxY) + 0.2f;
            // Fades the whole layout as the child moves down: top 0 gives 1.2, clamped to 1; top
            // 350 with maxY 700 gives 0.7; alpha reaches 0 once top passes 1.2 × maxY.
            setAlpha(Math.max(Math.min(alpha, 1f), 0f));
        }
    }

    // methods exposed to rest of the app

    /**
     * only possible to collapse when set to true
     */
    void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
    }

    void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * onSlideFinished fires when the child reaches the slide-out target; onSlideCollapsed fires
     * when a collapsible layout sees an upward release beyond the touch slop.
     */
    interface SlideListener {

        void onSlideFinished();

        void onSlideCollapsed();
    }

    private static Interpolator elasticInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            float result;
            // Returns the endpoints exactly so a settle starts and ends on its target; in between,
            // the decaying power term makes the sine swing around 1 with shrinking amplitude.
            if (t == 0 || t == 1) {
                result = t;
            } else {
                float p = 0.6f;

                float pow = (float) Math.pow(2, -10 * t);
                float sin = (float) Math.sin(8.482301f * (t - p / 5) / p);

                // Elastic, ease out
                result = pow * sin + 1;
            }
            return result;
        }
    };
}
