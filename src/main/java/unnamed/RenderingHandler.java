/*
 * Renders the tiles that PartCacheTask queues, on the thread of the looper it was built with. Each
 * MSG_RENDER_PART message carries a RenderTask. The handler picks a document by page, turns the
 * tile's page fractions back into a pixel rectangle of the zoomed page, and renders page 0 of that
 * document into a bitmap of exactly that size. The finished RenderedPart is posted to the main
 * thread through mainHandler to PageView.onPartRendered. Exceptions are logged and that tile is
 * dropped.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valnomex.whitelabel.pdfium.PdfiumCore;
import com.valnomex.whitelabel.reader.renderer.PageView;

/**
 * Runs on the "PDF Renderer" thread. Each message renders one tile of page 0 of the first or the
 * second document and hands the part to the page view on the main thread.
 */
public class RenderingHandler extends Handler {

    public static final int MSG_RENDER_PART = 1;

    private final PageView pageView;
    private final PdfiumCore pdfiumCore;
    private final PdfDocument firstDocument;
    private final PdfDocument secondDocument;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RenderingHandler(Looper looper, PageView pageView, PdfiumCore pdfiumCore, PdfDocument firstDocument, PdfDocument secondDocument) {
        super(looper);
        this.pageView = pageView;
        this.pdfiumCore = pdfiumCore;
        this.firstDocument = firstDocument;
        this.secondDocument = secondDocument;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other what value are ignored.
        if (msg.what != MSG_RENDER_PART) {
            return;
        }
        RenderTask task = (RenderTask) msg.obj;
        // Page 0 uses the first document; every other page index uses the second.
        PdfDocument document = task.page == 0 ? firstDocument : secondDocument;
        // Returns without posting anything when the document is absent or has no descriptor.
        if (document == null || document.descriptor == null) {
            return;
        }
        // Example: left 0.853 × 600 rounds to 512, and right 1 × 600 gives 600, so width is 88.
        // Rounding each edge rather than each width lets neighbouring tiles meet without gaps or
        // overlap.
        int left = Math.round(task.bounds.left * task.pageWidth);
        int top = Math.round(task.bounds.top * task.pageHeight);
        int width = Math.round(task.bounds.right * task.pageWidth) - left;
        int height = Math.round(task.bounds.bottom * task.pageHeight) - top;
        // A rectangle that rounds to zero width or height yields no bitmap and no part.
        if (width <= 0 || height <= 0) {
            return;
        }
        try {
            // RGB_565 has no alpha and uses 2 bytes per pixel.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Draws the whole page at its zoomed size, shifted by -left and -top, so only the
            // tile's region falls inside the small bitmap.
            pdfiumCore.renderPageBitmap(document, bitmap, 0, -left, -top, task.pageWidth, task.pageHeight);
            // Keeps the set the task was queued with, so RenderedPart.isObsolete compares it
            // against the cache's set at the time of drawing.
            final RenderedPart part = new RenderedPart(task.page, task.bounds, task.zoom, bitmap, pageView.getCacheManager(), task.set);
            // onPartRendered runs on the main thread, not on this handler's thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    pageView.onPartRendered(part);
                }
            });
        } catch (Exception e) {
            Logger.logVerbose(e);
        }
    }

    /**
     * Tile request passed in Message.obj. pageWidth and pageHeight are the zoomed page size
     * truncated to int, and bounds are fractions of that size.
     */
    public static class RenderTask {
        final int page;
        final RectF bounds;
        final float zoom;
        final int pageWidth;
        final int pageHeight;
        final int set;

        public RenderTask(int page, RectF bounds, float zoom, int pageWidth, int pageHeight, int set) {
            this.page = page;
            this.bounds = bounds;
            this.zoom = zoom;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.set = set;
        }
    }
}
