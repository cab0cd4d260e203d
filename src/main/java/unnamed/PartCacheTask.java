/*
 * Finds which 256-pixel tiles of each page overlap the view at the current zoom, and either lets
 * the cache manager reuse a held tile or queues a render message for it. Pages sit side by side
 * from offsetX, each one zoomed page width apart, and all share the same vertical offset. Each
 * tile goes out as fractions of its page, plus the zoomed page size in whole pixels and the
 * cache's current set. RenderingHandler turns those fractions back into pixels on its own thread,
 * and the set lets a finished part be checked for staleness later.
 */
package unnamed;

import android.graphics.RectF;

import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Finds the tiles of the pages that are visible at the current offset and zoom. Tiles the cache
 * still holds for this zoom are reused, the others are queued on the rendering handler.
 */
public class PartCacheTask {

    /**
     * Tile edge in screen pixels.
     */
    static final int TILE_SIZE = 256;

    private final PageView pageView;

    public PartCacheTask(PageView pageView) {
        this.pageView = pageView;
    }

    public void loadVisibleParts() {
        RenderingHandler handler = pageView.getRenderingHandler();
        CacheManager cacheManager = pageView.getCacheManager();
        float zoom = pageView.getZoom();
        float pageWidth = pageView.applyZoom(pageView.getOptimalPageWidth());
        float pageHeight = pageView.applyZoom(pageView.getOptimalPageHeight());
        int viewWidth = pageView.getWidth();
        int viewHeight = pageView.getHeight();
        // Returns when there is no handler yet or when the view or page has no size. With a zero
        // page size, columns would be 0 and every clamp below would get a max of -1.
        if (handler == null || pageWidth <= 0 || pageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float offsetX = pageView.getCurrentXOffset();
        float offsetY = pageView.getCurrentYOffset();
        // Example: a zoomed page width of 600 gives ceil(2.34) = 3 columns, and the last column is
        // only 600 - 512 = 88 pixels wide.
        int columns = (int) Math.ceil(pageWidth / TILE_SIZE);
        int rows = (int) Math.ceil(pageHeight / TILE_SIZE);

        for (int page = 0; page < pageView.getPageCount(); page++) {
            // Left edge of this page in view pixels. Page n starts n page widths to the right of
            // page 0.
            float pageLeft = offsetX + page * pageWidth;
            // Visible pixel range of this page, in page pixels.
            float visibleLeft = Math.max(0, -pageLeft);
            // Example: pageLeft -300, view width 1080, page width 600 gives visibleLeft 300 and
            // visibleRight min(600, 1380) = 600.
            float visibleRight = Math.min(pageWidth, viewWidth - pageLeft);
            float visibleTop = Math.max(0, -offsetY);
            float visibleBottom = Math.min(pageHeight, viewHeight - offsetY);
            // An empty horizontal or vertical range means this page is off screen, so none of its
            // tiles are requested.
            if (visibleLeft >= visibleRight || visibleTop >= visibleBottom) {
                continue;
            }
            // Continuing the example: floor(300 / 256) = 1, so column 0 is skipped because it lies
            // left of the view.
            int firstColumn = (int) RangeUtils.clamp((float) Math.floor(visibleLeft / TILE_SIZE), 0, columns - 1);
            // ceil(...) - 1 keeps a range that ends exactly on a tile edge from taking in the next
            // tile. 600 gives ceil(2.34) - 1 = 2, while 512 would give ceil(2) - 1 = 1.
            int lastColumn = (int) RangeUtils.clamp((float) Math.ceil(visibleRight / TILE_SIZE) - 1, 0, columns - 1);
            int firstRow = (int) RangeUtils.clamp((float) Math.floor(visibleTop / TILE_SIZE), 0, rows - 1);
            int lastRow = (int) RangeUtils.clamp((float) Math.ceil(visibleBottom / TILE_SIZE) - 1, 0, rows - 1);

            for (int row = firstRow; row <= lastRow; row++) {
                for (int column = firstColumn; column <= lastColumn; column++) {
                    // For column 2 of the 600-pixel page this is left 512 / 600 ≈ 0.853 and right
                    // min(1, 768 / 600) = 1, so the last tile is cut at the page edge.
                    RectF bounds = new RectF(
                            column * TILE_SIZE / pageWidth,
                            row * TILE_SIZE / pageHeight,
                            Math.min(1f, (column + 1) * TILE_SIZE / pageWidth),
                            Math.min(1f, (row + 1) * TILE_SIZE / pageHeight));
                    // Only tiles for which reuse returns false are queued. The page size passed on
                    // is truncated to int, and the task carries the set that is current now.
                    if (!cacheManager.reuse(page, bounds, zoom)) {
                        handler.sendMessage(handler.obtainMessage(RenderingHandler.MSG_RENDER_PART,
                                new RenderingHandler.RenderTask(page, bounds, zoom, (int) pageWidth, (int) pageHeight, cacheManager.getCurrentSet())));
                    }
                }
            }
        }
    }
}
