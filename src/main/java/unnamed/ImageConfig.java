/*
 * Holds page image settings fixed at build time: compress format, priority, bitmap config and
 * largest side. Values are set on the Builder and copied once into the immutable fields by
 * build().
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * How the reader decodes and keeps page images: format, priority, bitmap config and the largest
 * side in pixels.
 */
public final class ImageConfig {

    public enum Priority {
        LOW
    }

    private final Bitmap.CompressFormat format;
    private final Priority priority;
    private final Bitmap.Config bitmapConfig;
    private final int maxSize;

    /**
     * Copies the builder's values, so later builder changes do not affect instances that were
     * already built.
     */
    private ImageConfig(Builder builder) {
        this.format = builder.format;
        this.priority = builder.priority;
        this.bitmapConfig = builder.bitmapConfig;
        this.maxSize = builder.maxSize;
    }

    public static class Builder {
        private Bitmap.CompressFormat format;
        private Priority priority;
        private Bitmap.Config bitmapConfig;
        private int maxSize;

        public Builder setFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public Builder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public Builder setBitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
            return this;
        }

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        /**
         * Fields that were never set stay null, or 0 for maxSize. build() does not check them.
         */
        public ImageConfig build() {
            return new ImageConfig(this);
        }
    }
}
