/*
 * Forwards each TransitionCompat call to a TransitionImpl delegate and returns this so calls can
 * be chained. init must run before any other method: it stores the public Transition and either
 * wraps it in a TransitionDelegate or uses the delegate it is given. Listeners are kept in one
 * TransitionListeners adapter, which is registered with the delegate only while it holds listeners
 * and re-sends each delegate event to every listener with the outer Transition as the source.
 */
package unnamed;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.transition.Transition;
import android.support.transition.Transition.TransitionListener;
import android.support.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * API 14 implementation of {@link TransitionCompat} that delegates to a {@link TransitionImpl}.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class TransitionCompatImpl extends TransitionCompat {

    /**
     * Null until init; every forwarding method dereferences it.
     */
    TransitionImpl delegate;
    Transition transition;
    /**
     * Null whenever no listener is registered; removeListener restores that state.
     */
    private TransitionListeners listeners;

    /**
     * Used when init receives no delegate: createAnimator and both capture methods call back into
     * the wrapped Transition, and the remaining behaviour comes from TransitionImpl.
     */
    static class TransitionDelegate extends TransitionImpl {
        private Transition transition;

        public TransitionDelegate(Transition transition) {
            this.transition = transition;
        }

        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            return transition.createAnimator(sceneRoot, startValues, endValues);
        }

        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            transition.captureStartValues(transitionValues);
        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            transition.captureEndValues(transitionValues);
        }

    }

    @Override
    public long getDuration() {
        return delegate.getDuration();
    }

    @Override
    public TransitionCompat addTarget(int targetId) {
        delegate.addTarget(targetId);
        return this;
    }

    @Override
    public TransitionCompat addTarget(int targetId, boolean includeTarget) {
        delegate.addTarget(targetId, includeTarget);
        return this;
    }

    @Override
    public TransitionCompat setStartDelay(long startDelay) {
        delegate.setStartDelay(startDelay);
        return this;
    }

    /**
     * The adapter is created and registered on the first listener only, so the delegate holds at
     * most one adapter from this object however many listeners are added.
     */
    @Override
    public TransitionCompat addListener(final TransitionListener listener) {
        if (listeners == null) {
            listeners = new TransitionListeners();
            delegate.addListener(listeners);
        }
        listeners.addListener(listener);
        return this;
    }

    class TransitionListeners implements TransitionImpl.Listener {
        /**
         * An ArrayList allows duplicates, so a listener added twice gets each event twice and
         * removeListener takes away one occurrence at a time.
         */
        private final ArrayList<TransitionListener> listeners = new ArrayList<>();

        public void addListener(TransitionListener listener) {
            listeners.add(listener);
        }

        @Override
        public void onTransitionStart(TransitionImpl transition) {
            for (TransitionListener l : listeners) {
                // The outer Transition is passed instead of the TransitionImpl argument, so
                // listeners see the object they registered with.
                l.onTransitionStart(TransitionCompatImpl.this.transition);
            }
        }

        public boolean isEmpty() {
            return listeners.isEmpty();
        }

        public void removeListener(TransitionListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onTransitionEnd(TransitionImpl transition) {
            for (TransitionListener l : listeners) {
                l.onTransitionEnd(TransitionCompatImpl.this.transition);
            }
        }

        @Override
        public void onTransitionCancel(TransitionImpl transition) {
            for (TransitionListener l : listeners) {
                l.onTransitionCancel(TransitionCompatImpl.this.transition);
            }
        }

        @Override
        public void onTransitionPause(TransitionImpl transition) {
            for (TransitionListener l : listeners) {
                l.onTransitionPause(TransitionCompatImpl.this.transition);
            }
        }

    }

    @Override
    public TransitionCompat setInterpolator(TimeInterpolator timeInterpolator) {
        delegate.setInterpolator(timeInterpolator);
        return this;
    }

    @Override
    public TransitionCompat addTarget(View target) {
        delegate.addTarget(target);
        return this;
    }

    @Override
    public TransitionCompat addTarget(View target, boolean includeTarget) {
        delegate.addTarget(target, includeTarget);
        return this;
    }

    @Override
    public TransitionCompat addTarget(Class targetType, boolean includeTarget) {
        delegate.addTarget(targetType, includeTarget);
        return this;
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        return delegate.createAnimator(sceneRoot, startValues, endValues);
    }

    /**
     * A non-null delegate is cast to TransitionImpl, so any other type throws ClassCastException
     * here.
     */
    @Override
    public void init(Transition transition, Object delegate) {
        this.transition = transition;
        if (delegate == null) {
            this.delegate = new TransitionDelegate(transition);
        } else {
            this.delegate = (TransitionImpl)delegate;
        }
    }

    @Override
    public TransitionCompat excludeTarget(int targetId) {
        delegate.excludeTarget(targetId);
        return this;
    }

    @Override
    public TransitionCompat excludeTarget(int targetId, boolean exclude) {
        delegate.excludeTarget(targetId, exclude);
        return this;
    }

    @Override
    public TransitionCompat setDuration(long duration) {
        delegate.setDuration(duration);
        return this;
    }

    /**
     * When the last listener goes, the adapter is unregistered and dropped, and the next
     * addListener registers a fresh one; an unknown listener leaves the list unchanged.
     */
    @Override
    public TransitionCompat removeListener(TransitionListener listener) {
        if (listeners != null) {
            listeners.removeListener(listener);
            if (listeners.isEmpty()) {
                delegate.removeListener(listeners);
                listeners = null;
            }
        }
        return this;
    }

    @Override
    public TransitionCompat excludeTarget(View target) {
        delegate.excludeTarget(target);
        return this;
    }

    @Override
    public TransitionCompat excludeTarget(View target, boolean exclude) {
        delegate.excludeTarget(target, exclude);
        return this;
    }

    @Override
    public TransitionCompat excludeTarget(Class type, boolean exclude) {
        delegate.excludeTarget(type, exclude);
        return this;
    }

    @Override
    public TimeInterpolator getInterpolator() {
        return delegate.getInterpolator();
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        delegate.captureEndValues(transitionValues);
    }

    @Override
    public TransitionValues getTransitionValues(View view, boolean start) {
        return delegate.getTransitionValues(view, start);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        delegate.captureStartValues(transitionValues);
    }

    @Override
    public long getStartDelay() {
        return delegate.getStartDelay();
    }

    @Override
    public List<Integer> getTargetIds() {
        return delegate.getTargetIds();
    }

    @Override
    public List<View> getTargetViews() {
        return delegate.getTargetViews();
    }

    @Override
    public String[] getTransitionProperties() {
        return delegate.getTransitionProperties();
    }

    /**
     * Returns the delegate's description, not one built from this wrapper.
     */
    @Override
    public String toString() {
        return delegate.toString();
    }


}
