/*
 * Subclass of ReaderActivity that adds the lifecycle wiring the reader relies on. In onCreate it
 * reads the intent extras before ReaderActivity.onCreate uses issueId and pageNumber, and only
 * afterwards sets the activity_reader layout. Every setContentView variant notifies the view
 * binder, and showArticleMenu is forced onto the main thread. The nested Builder starts this
 * activity from a support fragment, a platform fragment or a context.
 */
package com.valnomex.whitelabel.reader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.wl.bmwmotorrad.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.HotItem;

public final class ReaderActivity_ extends ReaderActivity
    implements HasViews {

    /**
     * Receives the view-changed notification after each setContentView.
     */
    private final OnViewChangedNotifier binder = new  OnViewChangedNotifier();

    public static ReaderActivity_.Builder builder(Context context) {
        return new ReaderActivity_.Builder(context);
    }

    private void initFromBundle(Bundle savedInstanceState) {
        readIntentExtras();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    protected void showArticleMenu(final HotItem hotItem, final int type) {
        // Runs at once on the main thread. From any other thread, the menu is handed to
        // UiThreadExecutor with no delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showArticleMenu(hotItem, type);
        } else {
            UiThreadExecutor.runTask("", new Runnable() {

                @Override
                public void run() {
                    ReaderActivity_.super.showArticleMenu(hotItem, type);
                }

            }, 0L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The binder is installed as the current notifier only while the parent onCreate runs,
        // then the previous one is restored.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        // Must come before super.onCreate, which builds the reader fragment from the extras read
        // here.
        initFromBundle(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        setContentView(R.layout.activity_reader);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        binder.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        binder.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        binder.notifyViewChanged(this);
    }

    public static class Builder
        extends ActivityIntentBuilder<ReaderActivity_.Builder> {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public Builder(Context context) {
            super(context, ReaderActivity_.class);
        }

        /**
         * Starts from the support fragment if set, else the platform fragment, else the context. A
         * non-Activity context cannot receive a result, so it is started plainly and the request
         * code is dropped.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if (fragment!= null) {
                // Passing launch options needs API 16; older devices start without them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    fragment.startActivityForResult(intent, requestCode);
                }
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode,lastOptions);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        context.startActivity(intent, lastOptions);
                    } else {
                        context.startActivity(intent);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
