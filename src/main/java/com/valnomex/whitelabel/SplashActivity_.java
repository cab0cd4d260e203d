package com.valnomex.whitelabel;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import unnamed.FragmentInjector;
import unnamed.LibraryMigrator;
import unnamed.LibraryMigratorImpl;
import unnamed.ViewFinder;

/**
 * Adds view injection and keeps the LibraryMigrator across configuration changes through the
 * non-configuration instance.
 */
public final class SplashActivity_ extends SplashActivity implements ViewFinder {
    private final FragmentInjector viewInjector = new FragmentInjector();

    private void restoreState(Bundle savedInstanceState) {
        RetainedState retainedState = (RetainedState) super.getLastCustomNonConfigurationInstance();

        if (retainedState != null) {
            // The migrator from the previous instance is reused and re-attached to this activity.
            this.libraryMigrator = retainedState.migrator;
            ((LibraryMigratorImpl) this.libraryMigrator).attach(this);
        }

        // A new migrator is created when nothing was retained.
        if (this.libraryMigrator == null) {
            this.libraryMigrator = LibraryMigratorImpl.create(this);
        }

        if (this.libraryMigrator == null) {
            this.libraryMigrator = LibraryMigratorImpl.create(this);
        }
    }

    @Override
    public <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }

    public RetainedState createRetainedState() {
        RetainedState retainedState = new RetainedState();
        retainedState.superState = super.onRetainCustomNonConfigurationInstance();
        retainedState.migrator = this.libraryMigrator;
        return retainedState;
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        // Unwraps RetainedState so callers get only the superclass's retained object.
        RetainedState retainedState = (RetainedState) super.getLastCustomNonConfigurationInstance();
        return retainedState == null ? null : retainedState.superState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FragmentInjector previousViewInjector = FragmentInjector.swap(this.viewInjector);
        // Must run before super.onCreate, since SplashActivity.onCreate may start the migration at
        // once and needs libraryMigrator set.
        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The injector is active only during onCreate; the previous one is restored afterwards.
        FragmentInjector.swap(previousViewInjector);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return createRetainedState();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Injection needs the views, so it runs after each content view is set.
        this.viewInjector.injectViews(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.viewInjector.injectViews(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.viewInjector.injectViews(this);
    }

    static class RetainedState {
        public LibraryMigrator migrator;
        public Object superState;

        private RetainedState() {
        }
    }
}
