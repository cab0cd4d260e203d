/*
 * Subclass of SplashActivity that supplies libraryMigrator before SplashActivity.onCreate can need
 * it. It keeps the same migrator across configuration changes through a RetainedState object,
 * which also carries whatever the base class retains. It reattaches the retained migrator to the
 * new activity. It also tells its view notifier whenever the content view changes.
 */
package com.valnomex.whitelabel;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

import unnamed.LibraryMigrator;
import unnamed.LibraryMigratorImpl;

public final class SplashActivity_ extends SplashActivity implements HasViews {
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    private void restoreState(Bundle savedInstanceState) {
        // Calls super directly because this class's override returns only the wrapped superState.
        RetainedState retainedState = (RetainedState) super.getLastCustomNonConfigurationInstance();

        if (retainedState != null) {
            // A migrator retained from the previous instance is reused and attached to this
            // activity, so migration work is not started twice.
            this.libraryMigrator = retainedState.migrator;
            ((LibraryMigratorImpl) this.libraryMigrator).attach(this);
        }

        if (this.libraryMigrator == null) {
            this.libraryMigrator = LibraryMigratorImpl.create(this);
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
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
        // Unwraps RetainedState so other callers see only what the base class retained.
        RetainedState retainedState = (RetainedState) super.getLastCustomNonConfigurationInstance();
        return retainedState == null ? null : retainedState.superState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is installed only for the duration of onCreate, and the
        // previous one is restored afterwards.
        OnViewChangedNotifier previousViewInjector = OnViewChangedNotifier.replaceNotifier(this.viewInjector);
        // Must run before super.onCreate, which may start the migration at once through
        // checkStoragePermission.
        restoreState(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousViewInjector);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Stores the current migrator together with the base class's retained object.
        return createRetainedState();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Listeners are notified only after the new content view is in place.
        this.viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        this.viewInjector.notifyViewChanged(this);
    }

    /**
     * Holds the migrator together with the base class's own retained object across a configuration
     * change.
     */
    static class RetainedState {
        public LibraryMigrator migrator;
        public Object superState;

        private RetainedState() {
        }
    }
}
