/*
 * Extends AccountMenu by taking its activity from the given context and moving both menu building
 * and action handling onto BackgroundExecutor tasks, so each call returns at once. Instances come
 * from create. If the context is not a BaseActivity, a warning is logged and activity stays null.
 */
package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.valnomex.whitelabel.BaseActivity;
import org.androidannotations.api.BackgroundExecutor;

/**
 * Wraps the base menu and action logic in tasks passed to BackgroundExecutor. Anything thrown there goes to the
 * default uncaught exception handler instead of to the caller.
 */
public final class ThreadedAccountMenu extends AccountMenu {

  private Context context;

  private ThreadedAccountMenu(Context context) {
    this.context = context;
    bindActivity();
  }

  public static ThreadedAccountMenu create(Context context) {
    return new ThreadedAccountMenu(context);
  }

  private void bindActivity() {
    // Only a BaseActivity is accepted, because the base class works through that type.
    if (context instanceof BaseActivity) {
      activity = (BaseActivity) context;
    } else {
      Log.w("AccountMenu_", "Due to Context class " + context.getClass().getSimpleName()
          + ", the @RootContext BaseActivity won't be populated");
    }
  }

  @Override
  public void showAccountMenu(View anchor) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          // The base method posts the showing of the menu back to the UI thread itself.
          ThreadedAccountMenu.super.showAccountMenu(anchor);
        } catch (Throwable throwable) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
              throwable);
        }
      }
    });
  }

  @Override
  protected void handleMenuAction(MenuEntry entry) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          // Action handling, including logout and measuring stored data, now runs on the
          // background task.
          ThreadedAccountMenu.super.handleMenuAction(entry);
        } catch (Throwable throwable) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
              throwable);
        }
      }
    });
  }
}
