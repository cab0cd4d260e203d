package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * The support AlertDialog builder, with setters that return this type so chains stay typed.
 */
public class AlertDialogs {

  public static class Builder extends AlertDialog.Builder {

    public Builder(Context context) {
      super(context);
    }

    @Override
    public Builder setCancelable(boolean cancelable) {
      super.setCancelable(cancelable);
      return this;
    }

    @Override
    public Builder setTitle(int titleId) {
      super.setTitle(titleId);
      return this;
    }

    @Override
    public Builder setTitle(CharSequence title) {
      super.setTitle(title);
      return this;
    }

    @Override
    public Builder setMessage(int messageId) {
      super.setMessage(messageId);
      return this;
    }

    @Override
    public Builder setMessage(CharSequence message) {
      super.setMessage(message);
      return this;
    }

    @Override
    public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
      super.setPositiveButton(textId, listener);
      return this;
    }

    @Override
    public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
      super.setNeutralButton(textId, listener);
      return this;
    }

    @Override
    public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
      super.setNegativeButton(textId, listener);
      return this;
    }
  }
}
