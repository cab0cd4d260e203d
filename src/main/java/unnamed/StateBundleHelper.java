package unnamed;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Reads typed Parcelable arrays back from a saved-state Bundle.
 */
public class StateBundleHelper {

  /**
   * A restored {@code Parcelable[]} cannot be cast to a subtype array, so it is copied into one.
   * Returns null when the key is absent.
   */
  public static <T extends Parcelable> T[] get(Bundle bundle, String key, Class<T[]> type) {
    Parcelable[] stored = bundle.getParcelableArray(key);
    if (stored == null) {
      return null;
    }
    return Arrays.copyOf(stored, stored.length, type);
  }
}
