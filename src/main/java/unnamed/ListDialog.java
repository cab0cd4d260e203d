/*
 * Shows the items of a menu as a plain alert list and maps each tap back to that item's id for the
 * listener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A list of choices filled through {@link #getMenu()}; a tap reports the chosen item's id as
 * {@code which} and closes the list.
 */
public class ListDialog {

  private final Context context;
  private final DialogInterface.OnClickListener listener;
  private final MenuBuilder menu;

  private ListDialog(Context context, DialogInterface.OnClickListener listener) {
    this.context = context;
    this.listener = listener;
    this.menu = new MenuBuilder(context);
  }

  public Menu getMenu() {
    return menu;
  }

  public void show() {
    // Titles are taken in menu order at the moment the list is shown, so items added after show
    // appear only at the next call; an empty menu gives an empty list.
    final int count = menu.size();
    CharSequence[] titles = new CharSequence[count];
    for (int i = 0; i < count; i++) {
      titles[i] = menu.getItem(i).getTitle();
    }
    new AlertDialog.Builder(context).setItems(titles, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int position) {
        // The tapped position indexes the same menu order, so position 2 gives the third item, and
        // its id, not 2, is what gets reported.
        MenuItem item = menu.getItem(position);
        // Without a listener a tap only closes the list.
        if (listener != null) {
          listener.onClick(dialog, item.getItemId());
        }
      }
    }).show();
  }

  public static class Builder {

    private final Context context;
    private DialogInterface.OnClickListener listener;

    public Builder(Context context) {
      this.context = context;
    }

    public Builder setOnItemClickListener(DialogInterface.OnClickListener listener) {
      this.listener = listener;
      return this;
    }

    public ListDialog build() {
      return new ListDialog(context, listener);
    }
  }
}
