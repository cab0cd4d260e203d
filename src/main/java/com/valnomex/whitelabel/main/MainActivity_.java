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
import com.valnomex.whitelabel.views.WrapContentDraweeView;
import com.valnomex.wl.bmwmotorrad.R;

import unnamed.ActivityLaunch;
import unnamed.DelayedRunner;
import unnamed.FragmentInjector;
import unnamed.Issue;
import unnamed.IntentBuilderBase;
import unnamed.ViewBindable;
import unnamed.ViewFinder;

public final class MainActivity_
    extends MainActivity
    implements ViewFinder,
    ViewBindable
{

    private final FragmentInjector injector_ = new FragmentInjector();

    public static IntentBuilder newIntentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    private void inject(Bundle savedInstanceState_) {
        FragmentInjector.register(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T findView(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void bindViews(ViewFinder finder) {
        expandedCover = ((WrapContentDraweeView) finder.findView(R.id.expanded_cover));
    }

    @Override
    protected void showIssueMenu(final View view,final Magazine magazine) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showIssueMenu(view, magazine);
        } else {
            DelayedRunner.postDelayed("", new Runnable() {


                @Override
                public void run() {
                    MainActivity_.super.showIssueMenu(view, magazine);
                }

            }, 0L);
        }
    }

    @Override
    public void openIssue(final Magazine magazine) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.openIssue(magazine);
        } else {
            DelayedRunner.postDelayed("", new Runnable() {


                @Override
                public void run() {
                    MainActivity_.super.openIssue(magazine);
                }

            }, 0L);
        }
    }

    @Override
    protected void showDeleteConfirmation(final Issue issue) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.showDeleteConfirmation(issue);
        } else {
            DelayedRunner.postDelayed("", new Runnable() {


                @Override
                public void run() {
                    MainActivity_.super.showDeleteConfirmation(issue);
                }

            }, 0L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FragmentInjector previousInjector = FragmentInjector.swap(injector_);
        inject(savedInstanceState);
        super.onCreate(savedInstanceState);
        FragmentInjector.swap(previousInjector);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector_.injectViews(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector_.injectViews(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector_.injectViews(this);
    }

    public static class IntentBuilder
        extends IntentBuilderBase<IntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, MainActivity_.class);
        }

        @Override
        public ActivityLaunch startForResult(int requestCode) {
            if (supportFragment!= null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fragment.startActivityForResult(intent, requestCode, options);
                    } else {
                        fragment.startActivityForResult(intent, requestCode);
                    }
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, options);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            context.startActivity(intent, options);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            }
            return new ActivityLaunch(context);
        }

    }

}
