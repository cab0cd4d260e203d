/*
 * Static helpers used across the app: interpolation and unit conversion, JSON through one shared
 * Gson instance, mail intents, keyboard and view state, file size and deletion, free-space checks
 * and small string changes. The private constructor prevents instances. The Gson instance is built
 * once in the static initializer and used by every fromJson and toJson call. checkStorageThenRun
 * combines getFreeStorageBytes with the issue list from StorageManager. sizeOf and deleteRecursive
 * walk directory trees depth first.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.valnomex.whitelabel.BaseActivity;
import com.valnomex.wl.bmwmotorrad.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;

public final class AppUtils {

  private static Gson gson;
  private static final String tag = AppUtils.class.getSimpleName();
  /**
   * Cached result of isLowDensity; it stays null until the first successful read.
   */
  private static Boolean lowDensity = null;

  static {
    BooleanAdapter booleanAdapter = new BooleanAdapter();
    // Only fields marked with @Expose are read or written. The registered adapters take over
    // Gson's handling of booleans, floats, doubles and ints, with separate instances for the boxed
    // and primitive forms.
    gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapter(
        Boolean.class, booleanAdapter).registerTypeAdapter(boolean.class, booleanAdapter)
        .registerTypeAdapter(Float.class, new FloatAdapter(true))
        .registerTypeAdapter(float.class, new FloatAdapter(false))
        .registerTypeAdapter(Double.class, new DoubleAdapter(true))
        .registerTypeAdapter(double.class, new DoubleAdapter(false))
        .registerTypeAdapter(Integer.class, new IntegerAdapter(true))
        .registerTypeAdapter(int.class, new IntegerAdapter(false)).create();
  }

  private AppUtils() {
  }

  /**
   * Linear interpolation: progress 0 gives a and 1 gives b, so 0.25 between 10 and 20 gives 12.5.
   * Progress outside 0 to 1 extrapolates.
   */
  public static float lerp(float a, float b, float progress) {
    return (b - a) * progress + a;
  }

  /**
   * Scales by the display density, so 16 dp at density 2.0 gives 32 px.
   */
  public static float dpToPx(Context context, float dpValue) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
  }

  /**
   * Rounds up through the base-2 logarithm: 5 gives about 2.32, whose ceiling 3 yields 8. Zero and
   * negative inputs return 0, because the logarithm is negative infinity or NaN.
   */
  public static int nextPowerOfTwo(int num) {
    return (int) Math.ceil(Math.pow(2, Math.ceil(Math.log(num) / Math.log(2))));
  }

  /**
   * Each null argument leaves its extra out; the message/rfc822 type marks the intent as an email
   * message.
   */
  public static Intent createEmailIntent(String address, String subject, String body, String cc) {
    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    if (address != null) {
      intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
    }
    if (subject != null) {
      intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    }
    if (body != null) {
      intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
    }
    if (cc != null) {
      intent.putExtra(android.content.Intent.EXTRA_CC, new String[] { cc });
    }
    intent.setType("message/rfc822");

    return intent;
  }

  public static <T> T fromJson(String jsonString, Type classOfT) {
    // Returns null for an empty string, a null type or malformed JSON, and logs the input on a
    // syntax error. Exceptions other than JsonSyntaxException propagate to the caller.
    if (!TextUtils.isEmpty(jsonString) && classOfT != null) {
      try {
        return gson.fromJson(jsonString, classOfT);
      } catch (JsonSyntaxException ex) {
        Logger.logError(tag, "Tried to deserialize jsonString: " + jsonString);
        Logger.logDebug(tag, ex);
      }
    }
    return null;
  }

  /**
   * Serializes with the object's runtime class and falls back to {}; o must not be null, because
   * getClass is called on it.
   */
  public static String toJson(Object o) {
    return toJson(o, o.getClass(), "{}");
  }

  /**
   * Returns defaultValue when object or type is null or nothing is produced. Any exception also
   * ends in defaultValue.
   */
  public static String toJson(Object object, Type classOfT, String defaultValue) {
    if (object != null && classOfT != null) {
      String json = null;
      try {
        json = gson.toJson(object, classOfT);
      } catch (Exception e) {
        Logger.logDebug(e);
      }
      if (json != null) {
        defaultValue = json;
      }
    }
    return defaultValue;
  }

  /**
   * Show the software keyboard for the given view
   *
   * @param context Context
   * @param view View that will receive the typed text
   */
  public static void showKeyboard(Context context, View view) {
    if (context != null && view != null) {
      InputMethodManager manager = (InputMethodManager) context.getSystemService(
          Context.INPUT_METHOD_SERVICE);
      manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /**
   * Sets the enabled state of the view and all of its descendants.
   *
   * @param element the ViewGroup/View to update
   * @param enabled boolean
   */
  public static void setEnabledRecursive(View element, boolean enabled) {
    element.setEnabled(enabled);

    if (element instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) element;
      for (int i = 0; i < group.getChildCount(); ++i) {
        View child = group.getChildAt(i);
        setEnabledRecursive(child, enabled);
      }
    }
  }

  /**
   * Add a black drop shadow to the text.
   *
   * @param textView The TextView that will receive the shadow
   */
  public static void addTextShadow(TextView textView) {
    if (textView != null) {
      textView.setShadowLayer(5, 0, 2, Color.BLACK);
    }
  }

  /**
   * Runs methodToRun at once when at least 200 MiB are free. Below that it still runs when there
   * are no issues. If no issue has nonzero progress, only an info dialog appears and the task
   * never runs. Otherwise the user may remove those issues, after which the whole check repeats;
   * cancelling never runs the task.
   */
  public static void checkStorageThenRun(final BaseActivity activity, final Runnable methodToRun) {
    // 1024 * 1024 * 200 is 209,715,200 bytes.
    if (getFreeStorageBytes() < 1024 * 1024 * 200) {
      final List<Issue> items = StorageManager.getInstance().getIssues();
      if (items == null || items.isEmpty()) {
        methodToRun.run();
        return;
      }
      int count = 0;
      for (Issue issue : items) {
        // Null issues and issues with progress 0 are neither counted here nor removed later.
        if (issue == null || issue.getProgress() == 0) {
          continue;
        }
        count++;
      }
      if (count == 0){
        new AlertDialog.Builder(activity).setTitle(R.string.not_enough_space_title)
            .setMessage(R.string.not_enough_space_message)
            .setCancelable(true)
            .setNegativeButton(R.string.ok, null)
            .show();
      } else {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.not_enough_space_title)
                .setMessage(R.string.not_enough_space_prompt)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // A message with null title and text stays up while removal runs, and
                    // dismissDialog closes it afterwards.
                    activity.showMessage((String) null, (String) null);
                    new Thread(new Runnable() {
                      @Override
                      public void run() {
                        // Removal runs off the UI thread at background priority; the dialog work
                        // after it is posted back to the main thread.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        for (Issue issue : items) {
                          if (issue != null && issue.getProgress() != 0) {
                            issue.removeIssue();
                          }
                        }
                        // Once the whole list has been walked, back on the main thread:
                        activity.runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            activity.dismissDialog();
                            // The check runs again instead of running the task directly, so the
                            // task starts only if the removals freed enough space or the issue
                            // list comes back empty.
                            checkStorageThenRun(activity, methodToRun);
                          }
                        });
                      }
                    }).start();
                  }
                })
                .show();
      }
    } else {
      methodToRun.run();
    }
  }

  /**
   * Children are deleted before their parent, because File.delete does not remove a directory that
   * still has entries. A failed delete is ignored.
   */
  public static void deleteRecursive(File dir) {
    if (dir == null || !dir.exists()) {
      return;
    }
    if (dir.isDirectory()) {
      for (File child : dir.listFiles()) {
        deleteRecursive(child);
      }
    }
    dir.delete();
  }

  @SuppressWarnings("deprecation")
  static long getFreeStorageBytes() {
    // Measures the external storage volume, not internal app storage.
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    long bytesAvailable = 0;
    if (android.os.Build.VERSION.SDK_INT >= 18) {
      bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    } else {
      // Before API 18 only the int getters exist; casting each to long before multiplying keeps,
      // for example, 4096 × 600,000 blocks from overflowing int.
      bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }
    return bytesAvailable;
  }

  /**
   * Totals the bytes of every regular file under file; directories themselves add nothing, and a
   * null or missing file gives 0.
   */
  public static long sizeOf(File file) {
    long size = 0;
    if (file == null || !file.exists()) {
      return 0;
    }
    if (file.isDirectory()) {
      for (File child : file.listFiles()) {
        size += sizeOf(child);
      }
    } else {
      size += file.length();
    }
    return size;
  }

  public static boolean isLegacyAndroid() {
    // true unless running on API level 16 to 18
    return Build.VERSION.SDK_INT < 16 || Build.VERSION.SDK_INT > 18;
  }

  /**
   * Splitting on single spaces turns runs of spaces into empty words, which are skipped. Only each
   * word's first letter is raised and the rest is kept, so "hello  wORLD" becomes "Hello WORLD".
   * title must not be null.
   */
  public static String toTitleCase(String title) {
    StringBuilder sb = new StringBuilder();
    String[] str = title.split(" ");
    for (String string : str) {
      char[] stringArray = string.trim().toCharArray();
      if (stringArray.length == 0) {
        continue;
      }
      stringArray[0] = Character.toUpperCase(stringArray[0]);
      sb.append(new String(stringArray)).append(" ");
    }
    return sb.toString().trim();
  }

  /**
   * Hides the soft keyboard
   */
  public static void hideKeyboard(Context context, View view) {
    if (context != null && view != null) {
      InputMethodManager imm = (InputMethodManager) context.getSystemService(
          Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static boolean isTablet(Context context) {
    return context == null ? false : context.getResources().getBoolean(R.bool.isTablet);
  }

  /**
   * Returns the string unchanged when its first character is already upper case, and an empty
   * string for null or empty input.
   */
  public static String capitalize(String str) {
    if (str == null || str.length() == 0) {
      return "";
    } else {
      char first = str.charAt(0);
      return Character.isUpperCase(first) ? str : Character.toUpperCase(first) + str.substring(1);
    }
  }

  /**
   * The literal text "null" also counts as blank, alongside null and empty strings.
   */
  public static boolean isBlank(String input) {
    return TextUtils.isEmpty(input) || input.equals("null");
  }

  /**
   * A densityDpi at or below DENSITY_HIGH (240) counts as low. The first successful read is cached
   * for the life of the process, and later context arguments are ignored. If the read fails, true
   * is returned without caching, so the next call tries again.
   */
  public static boolean isLowDensity(Context context) {
    if (lowDensity == null) {
      try {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        lowDensity = metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH;
      } catch (Exception e) {
        return true;
      }
    }
    return lowDensity;
  }
}
