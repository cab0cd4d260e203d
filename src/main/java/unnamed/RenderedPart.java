package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * One rendered tile: its bounds as fractions (0..1) of one page, the page (0 left, 1 right), the
 * zoom it was rendered for and the set it belongs to.
 */
public class RenderedPart {

    private final int pageIndex;
    private final RectF pageRelativeBounds;
    private final float zoom;
    private final Bitmap bitmap;
    private final CacheManager cacheManager;
    int set;

    public RenderedPart(int pageIndex, RectF pageRelativeBounds, float zoom, Bitmap bitmap, CacheManager cacheManager, int set) {
        this.pageIndex = pageIndex;
        this.pageRelativeBounds = pageRelativeBounds;
        this.zoom = zoom;
        this.bitmap = bitmap;
        this.cacheManager = cacheManager;
        this.set = set;
    }

    public RectF getPageRelativeBounds() {
        return pageRelativeBounds;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * A part rendered for a set that has since been replaced is obsolete.
     */
    public boolean isObsolete() {
        return cacheManager.getCurrentSet() != set;
    }
}
