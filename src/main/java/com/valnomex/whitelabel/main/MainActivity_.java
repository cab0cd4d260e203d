/*
 * Sets up the main screen's activity so that views are bound after the layout is set, and forces
 * three UI actions onto the main thread. During onCreate a private notifier is briefly swapped in
 * as the static one, so this activity registers itself as its listener. The previous notifier is
 * then restored and the layout is set. Each setContentView override fires the notifier, which
 * calls back into onViewChanged to look up expandedCover. A nested IntentBuilder creates intents
 * for this class and picks how to launch them.
 */
package com.valnomex.whitelabel.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.bmwmotorrad.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.Issue;

public final class MainActivity_
    extends MainActivity
    implements HasViews,
    OnViewChangedListener
{

    /**
     * Notifier that holds this activity's view listener; it fires only when setContentView runs
     * through the overrides below.
     */
    private final OnViewChangedNotifier injector_ = new OnViewChangedNotifier();

    public static IntentBuilder newIntentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    /**
     * Registration goes to whichever notifier is the static current one, which onCreate has just
     * set to injector_.
     */
    private void inject(Bundle savedInstanceState_) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * The cast is unchecked, so a view of the wrong type fails with ClassCastException where the
     * result is assigned, not here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Called by injector_ after each setContentView, so expandedCover is null until a layout has
     * been set and is looked up again on every later call.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        expandedCover = finder.internalFindViewById(R.id.expanded_cover);
    }

    /**
     * On the main thread the parent method runs at once; from any other thread it is posted and
     * runs later, so the caller does not wait for it.
     */
    @Override
    protected void showIssueMenu(final View view,final Magazine magazine) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showIssueMenu(view, magazine);
        } else {
            // Empty id and zero delay: the task is queued on the main looper with no grouping and
            // runs on its next turn.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MainActivity_.super.showIssueMenu(view, magazine);
                }

            }, 0L);
        }
    }

    /**
     * Same thread check as showIssueMenu: direct call on the main thread, otherwise posted.
     */
    @Override
    public void openIssue(final Magazine magazine) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openIssue(magazine);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MainActivity_.super.openIssue(magazine);
                }

            }, 0L);
        }
    }

    /**
     * Same thread check as showIssueMenu: direct call on the main thread, otherwise posted.
     */
    @Override
    protected void showDeleteConfirmation(final Issue issue) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showDeleteConfirmation(issue);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    MainActivity_.super.showDeleteConfirmation(issue);
                }

            }, 0L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only around inject and super.onCreate, then restored, so
        // later registrations elsewhere do not land in injector_.
        OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector_);
        inject(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousInjector);
        // Runs after super.onCreate, so expandedCover is bound only after the parent's onCreate
        // has finished.
        setContentView(R.layout.activity_main);
    }

    /**
     * Each overload notifies after the parent has installed the views, so lookups in onViewChanged
     * can find them.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector_.notifyViewChanged(this);
    }

    public static class IntentBuilder
        extends ActivityIntentBuilder<IntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, MainActivity_.class);
        }

        /**
         * Launch path by priority: support fragment, then platform fragment, then an Activity
         * context; a plain context starts the activity without a result, so requestCode is dropped
         * there.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    // Launch options are passed only from API 16 up; older platform fragments get
                    // the two-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult(intent, requestCode, lastOptions);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, lastOptions);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
