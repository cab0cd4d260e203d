/*
 * Clamps value into [min, max]; when min exceeds max, min is returned.
 */
package unnamed;

public final class RangeUtils {

    private RangeUtils() {}

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
