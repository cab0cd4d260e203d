package com.valnomex.whitelabel.reader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.pdfium.PdfiumCore;

import java.io.File;

import unnamed.BitmapLoadError;
import unnamed.BitmapLoadListener;
import unnamed.BitmapLoader;
import unnamed.BitmapRecycler;
import unnamed.CacheManager;
import unnamed.PdfDocument;
import unnamed.Logger;
import unnamed.OnAnimatedListener;
import unnamed.OnLoadCompleteListener;
import unnamed.OnPageErrorListener;
import unnamed.OnSingleClickListener;
import unnamed.PageAnimator;
import unnamed.PageLoadTask;
import unnamed.PageTouchListener;
import unnamed.PartCacheTask;
import unnamed.RangeUtils;
import unnamed.RenderedPart;
import unnamed.RenderingHandler;

/**
 * A view with zoom and transformation capabilities which loads and renders two PDF pages
 * visually. A PDF page is loaded separately and then rendered page-part by page-part.
 *
 * Pages are loaded in an AsyncTask and then each part is rendered by a
 * rendering handler on a background thread via the PDFium library.
 */
public class PageView extends View {

	/**
	 * TAG used for logging.
	 */
	private static final String TAG = PageView.class.getSimpleName();

	/**
	 * The minimum zoom level.
	 */
	private float minZoom = 1f;

	/**
	 * The maximum zoom level.
	 */
	private float maxZoom = 3f;

	/**
	 * Current X offset (relative to the upscaled page).
	 */
	private float currentXOffset = 0;

	/**
	 * Current Y offset (relative to the upscaled page).
	 */
	private float currentYOffset = 0;

	/**
	 * The current zoom level.
	 */
	private float zoom = 1f;

	/**
	 * Is the pageView recycled?
	 */
	private boolean recycled = true;

	/**
	 * The width of the page source.
	 */
    private int sourceWidth;

	/**
	 * The height of the page source.
	 */
    private int sourceHeight;

    /**
     * The optimal page width with the initial scale.
     */
    private float optimalPageWidth;

    /**
     * The optimal page height with the initial scale.
     */
    private float optimalPageHeight;

	private boolean scrollable = true;

	/**
	 * Reusable bounds used for drawing the full page bitmaps.
	 */
	private RectF pageBounds = new RectF(0, 0, 1, 1);

	/**
	 * These are view-space rectangles beside the zoomed spread. They stay null until updateGutters
	 * runs.
	 */
	private RectF leftGutter, rightGutter;

	enum State {
		DEFAULT, LOADED, SHOWN, ERROR
	}

	/**
	 * Tells us the state of this pageView.
	 */
    private State state = State.DEFAULT;

    /**
     * This is 1 or 2. The spread width is pageCount * optimalPageWidth, and X scrolling and tap
     * mapping rely on it.
     */
    private int pageCount = 1;
	private Page firstPage;
	private Page secondPage;
	/**
	 * These are full-page preview bitmaps, drawn beneath the sharper rendered parts.
	 */
	private Bitmap firstPageBitmap;
	private Bitmap secondPageBitmap;

	private OnLoadCompleteListener loadCallback;

	private PageLoadTask loadTask;
	private PartCacheTask cacheTask;

	private CacheManager cacheManager;
	private PdfDocument firstPageHandle;
	private PdfDocument secondPageHandle;

	private boolean animating = false;

	private PageAnimator scroller;
	private PageTouchListener touchListener;

	private Paint pagePaint;
	private Paint gutterPaint;

	private RenderingHandler renderingHandler;
	/**
	 * This thread is started on the first onPagesLoaded and reused for later loads until the view
	 * leaves the window, which quits it; the next onPagesLoaded starts a new one.
	 */
	private HandlerThread renderThread;

	/**
	 * The pdfium core.
	 */
	private PdfiumCore pdfiumCore;
	private OnPageErrorListener errorListener;
	private OnAnimatedListener animationListener;
	private OnSingleClickListener clickListener;
	private boolean layoutDone = false;

	/**
	 * Constructor used for inflating this view.
	 *
	 * @param context
	 *        The current app context.
	 * @param set
	 *        The attribute set for the view.
	 */
	public PageView(Context context, AttributeSet set) {
		super(context, set);
		// In edit mode none of the helpers exist, so only methods that check isInEditMode are
		// usable there.
		if (!isInEditMode()) {
			cacheManager = new CacheManager();
			scroller = new PageAnimator(this);
			touchListener = new PageTouchListener(this, scroller);
			setOnTouchListener(touchListener);
			pagePaint = new Paint();
			gutterPaint = new Paint();
			gutterPaint.setColor(Color.BLACK);
			pdfiumCore = new PdfiumCore(context);
			setWillNotDraw(false);
		}
	}

	/**
	 * Sets the source PDF document size.
	 *
	 * @param width
	 *            Document width.
	 * @param height
	 *            Document height.
	 */
    private void setSourceSize(int width, int height) {
    	sourceWidth = width;
    	sourceHeight = height;
    }

	/**
	 * Draws the given {@link RenderedPart} if it is visible on the current
	 * viewport window given the current position of the view and the zoom amount.
	 *
	 * @param canvas
	 *            The canvas to paint on.
	 * @param part
	 *            Part to draw.
	 */
	private void drawPart(Canvas canvas, RenderedPart part) {
		// Part bounds are fractions (0..1) of one page, scaled here by the optimal page size and
		// the zoom. For example, left 0.5 with page width 800 at zoom 2 gives 800 px.
		RectF pageRelativeBounds = part.getPageRelativeBounds();
		Bitmap renderedBitmap = part.getBitmap();

		if (renderedBitmap.isRecycled()) {
			return;
		}
		// Translate the offset of the second page.
		float translatePageOffset = applyZoom(part.getPageIndex() * optimalPageWidth);  
		canvas.translate(translatePageOffset, 0);
		
		// Prepare the rectangle for the bitmap (part).  Will be view-relative in the end.
		Rect bitmapRect = new Rect(0, 0, renderedBitmap.getWidth(), renderedBitmap.getHeight());
		
		// Create the scaled bounds.
		float scaledBoundsLeft = applyZoom(pageRelativeBounds.left * optimalPageWidth);
		float scaledBoundsTop = applyZoom(pageRelativeBounds.top * optimalPageHeight);
		float scaledBoundsWidth = applyZoom(pageRelativeBounds.width() * optimalPageWidth);
		float scaledBoundsHeight = applyZoom(pageRelativeBounds.height() * optimalPageHeight);
		// Edges are truncated to whole pixels.
		RectF screenRect = new RectF((int) scaledBoundsLeft, (int) scaledBoundsTop,
				(int) (scaledBoundsLeft + scaledBoundsWidth), (int) (scaledBoundsTop + scaledBoundsHeight));

		// If this sub-area is visible on the part, we draw it.
		float partX = currentXOffset + translatePageOffset;
		float partY = currentYOffset;
		
		// This compares in view coordinates (part position plus scroll) and skips parts entirely
		// outside the view. The page translation must be undone before each return.
		if (screenRect.left + partX >= getWidth() || partX + screenRect.right <= 0
				|| screenRect.top + partY >= getHeight()
				|| partY + screenRect.bottom <= 0) {
			canvas.translate(-translatePageOffset, -0); 
			return;
		}

		canvas.drawBitmap(renderedBitmap, bitmapRect, screenRect, pagePaint);
		canvas.translate(-translatePageOffset, -0);
	}

	/**
	 * Loads two pages from the given page record.
	 *
	 * @param firstPage
	 *        The reference to the first page to load and display.
	 * @param secondPage
	 *        The reference to the second page to load and display.
	 * @param loadCallback
	 * 		  The callback which will be called once both pages are loaded. May be null.
	 * @param errorListener
	 * 		  A listener which will be called in the event that any of the pages can't be loaded.
	 */
	private void load(Page firstPage, Page secondPage, OnLoadCompleteListener loadCallback, OnPageErrorListener errorListener) {
		// A load needs a prior recycle, which PageLoadBuilder.load performs.
		if (!recycled) {
            throw new IllegalStateException("Don't call load on the PageView without recycling it first.");
		}

		this.firstPage = firstPage;
		this.secondPage = secondPage;
		this.loadCallback = loadCallback;
		this.errorListener = errorListener;
		this.recycled = false;

		if (firstPage != null) {
			pageCount = 1;
			if (firstPage.getImagePath() != null) {
	            // The "first_page_"/"second_page_" + id keys must match the ones cancelled in
	            // recycle. Load errors are only logged and are not passed to errorListener.
	            BitmapLoader.getInstance().load(
					getContext(), "first_page_" + firstPage.getId(), Uri.fromFile(new File(firstPage.getImagePath())),
					new BitmapLoadListener() {
						@Override public void onError(BitmapLoadError error) {
							Logger.logVerbose(error);
						}
						@Override public void onLoaded(Bitmap bitmap, BitmapFactory.Options options) {
							if (bitmap != null) {
								firstPageBitmap = bitmap;
								redraw();
							}
						}
					});
			}
		}
		if (secondPage != null) {
			pageCount = 2;
			if (secondPage.getImagePath() != null) {
	            BitmapLoader.getInstance().load(
					getContext(), "second_page_" + secondPage.getId(), Uri.fromFile(new File(secondPage.getImagePath())),
					new BitmapLoadListener() {
						@Override public void onError(BitmapLoadError error) {
							Logger.logVerbose(error);
						}
						@Override public void onLoaded(Bitmap bitmap, BitmapFactory.Options options) {
							if (bitmap != null) {
								secondPageBitmap = bitmap;
								redraw();
							}					
						}
					});				
			}
		}
	}

	/**
	 * Returns the X offset which centers a single page horizontally.
	 *
	 * @return
	 *         Center X offset.
	 */ 
	private float centerX() {
		// Integer division of the width, e.g. a 1081 px view with an 800 px page gives 540 - 400 =
		// 140.
		return getWidth() / 2 - optimalPageWidth / 2;
	}

	/**
	 * Updates the two on-screen black gutters which are displayed in-line with the page content.
	 */
	private void updateGutters() {
			float gutterHeight = getHeight();
		  	// This is the free space on each side of the zoomed spread. For example, a 1080 px
		  	// view with two 400 px pages at zoom 1 gives 540 - 400 = 140.
		  	float gutterWidth = (getWidth() / 2 - applyZoom(optimalPageWidth * pageCount) / 2);
			leftGutter = new RectF(0, 0, gutterWidth, gutterHeight);
			rightGutter = new RectF(getWidth() / 2 + applyZoom(optimalPageWidth * pageCount) / 2, 0, getWidth(), gutterHeight);
	}

	/**
	 * Updates the optimal on-display dimensions for the different pages.
	 */
	private void updateOptimalSize() {
		float width = getWidth();
		float height = getHeight();
		// Before the first layout the size is zero. onLayout and onSizeChanged call this again
		// later.
		if (width == 0 || height == 0) return;
		
	    // The page is fit to the width first and falls back to the height if too tall, which needs
	    // a non-zero source size from the builder. For a 1000x1400 source in a 1920x1080 view, the
	    // height would be 2688, so it becomes 1080 and the width floor(1080*0.714) = 771.
	    final float ratio = (float) sourceWidth / (float) sourceHeight;
	    optimalPageWidth = width;
	    optimalPageHeight = (float) Math.floor(optimalPageWidth / ratio);
	    if (optimalPageHeight > height) {
	    	optimalPageHeight = height;
	      	optimalPageWidth = (float) Math.floor(optimalPageHeight * ratio);
	    }
		updateGutters();
	}

	/**
	 * Sets the listener for animation state changes in the page view.
	 *
	 * @param listener
	 *            The listener.
	 */
	private void setOnAnimatedListener(OnAnimatedListener listener) {
		this.animationListener = listener;
	}

	/**
	 * Listener for click events.
	 *
	 * @param listener
	 *        Which will be notified when this view is clicked.
	 */
	private void setOnSingleClickListener(OnSingleClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Returns the loading builder instance for the given two pages.
	 *
	 * @param firstPage
	 * 		The first page to load and display.
	 * @param secondPage
	 * 		The second page to load and display.
	 * @return
	 * 		The page load builder.
	 */
	public PageLoadBuilder builder(Page firstPage, Page secondPage) {
		return new PageLoadBuilder(firstPage, secondPage);
	}

	/**
	 * PageLoadBuilder is a builder for configuration and loading the pages with the PageView
	 * widget.
	 */
	public class PageLoadBuilder {

		private Page firstPage;
		private Page secondPage;
	    private int sourceWidth;
	    private int sourceHeight;
		private OnLoadCompleteListener loadCallback;
		private OnPageErrorListener errorListener;
		private OnAnimatedListener animationListener;
		private OnSingleClickListener clickListener;

		/**
		 * Constructor.
		 *
		 * @param firstPage
		 * 		The first page to load.
		 * @param secondPage
		 * 		The second page to load.
		 */
		private PageLoadBuilder(Page firstPage, Page secondPage) {
			this.firstPage = firstPage;
			this.secondPage = secondPage;
		}
	
		/**
		 * Sets the source size of the pages.
		 *
		 * @param width
		 * 		The original width in pixels.
		 * @param height
		 * 		The original height in pixels.
		 * @return
		 * 		The page load builder.
		 */
		public PageLoadBuilder setSourceSize(int width, int height) {
			this.sourceWidth = width;
			this.sourceHeight = height;
			return this;
		}

		/**
		 * Defines the animation listener which will be called when a certain event in the
		 * animation sequence occurs.
		 *
		 * @param animationListener
		 *        The animation listener.
		 * @return
		 *        The page load builder.
		 */
		public PageLoadBuilder setAnimationListener(OnAnimatedListener animationListener) {
			this.animationListener = animationListener;
			return this;
		}

		/**
		 * Sets the click-listener which will be called after executing this builder.
		 * @param clickListener
		 *     The click listener.
		 * @return
		 *     The page load builder.
		 */
		public PageLoadBuilder setClickListener(OnSingleClickListener clickListener) {
			this.clickListener = clickListener;
			return this;
		}

		/**
		 * Starts the loading procedure.
		 */
		public void load() {
			// Recycling first clears the previous pages and satisfies the check in load. The
			// source size must be set before load, because sizing reads it once the pages arrive.
			recycle();
			PageView.this.setSourceSize(sourceWidth, sourceHeight);
			setOnSingleClickListener(clickListener);
			setOnAnimatedListener(animationListener);
			PageView.this.load(firstPage, secondPage, loadCallback, errorListener);
		}
	}

	/**
	 * Starts loading the pages in the background if that wasn't started already.
	 */
	public void startRendering() {
		// Runs at most once per load, since loadTask is reset only by cancelLoad and recycle. It
		// uses the pool executor rather than the default serial one.
		if (loadTask == null) {
			loadTask = new PageLoadTask(firstPage, secondPage, this, pdfiumCore);
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Sets the current zoom factor to display a page.
	 *
	 * @param zoom
	 *            The zoom factor.
	 */
	public void setZoom(float zoom) {
		// Does not clamp to minZoom/maxZoom and does not redraw. Callers follow up with
		// setScrollOffset.
		this.zoom = zoom;
		updateGutters();
	}

	/**
	 * Sets a new scroll offset of this {@link PageView}.
	 *
	 * @param offsetX
	 * The X offset.
	 * @param offsetY
	 * The Y offset.
	 */
	public void setScrollOffset(float offsetX, float offsetY) {	
		// When the zoomed content is smaller than the view it is centred. Otherwise the offset is
		// clamped to [view - content, 0], e.g. 2400 px of content in a 1080 px view allows
		// -1320..0. Y uses one page height, while X uses the whole spread.
		if (applyZoom(optimalPageHeight) < getHeight()) {
			offsetY = (getHeight() / 2 - applyZoom(optimalPageHeight) / 2);
		} else {
			if (offsetY > 0) {
				offsetY = 0;
			} else if (applyZoom(optimalPageHeight) + offsetY < getHeight()){
				offsetY = (getHeight() - applyZoom(optimalPageHeight));
			}
		}
		if (pageCount * applyZoom(optimalPageWidth) < getWidth()) {
			offsetX = (getWidth() - pageCount * applyZoom(optimalPageWidth)) / 2;
		} else {
			if (offsetX > 0) {
				offsetX = 0;
			} else if (applyZoom(pageCount * optimalPageWidth) + offsetX < getWidth()) {
				offsetX = -applyZoom(pageCount * optimalPageWidth) + getWidth();
			}
		}		 
		
		currentXOffset = offsetX;
		currentYOffset = offsetY;
		
		if (animationListener != null) {
			animationListener.onAnimated(currentXOffset, currentYOffset,
					applyZoom(optimalPageWidth), applyZoom(optimalPageHeight));
		}
		redraw();
	}
	
	public void animateZoom(float centerX, float centerY, float newZoom) {
		scroller.animateZoom(centerX, centerY, zoom, newZoom);
	}
	
	/**
	 * Keeps view point pivot fixed: new offset = pivot - (pivot - old) * newZoom/oldZoom. From zoom
	 * 1 to 2 with pivot.x 500 and offset 0, the result is -500, before clamping.
	 */
	public void zoomAround(float newZoom, PointF pivot) {
		float zoomRatio = newZoom / zoom;
		setZoom(newZoom);
		float scaledXOffset = currentXOffset*zoomRatio;
		float scaledYOffset = currentYOffset*zoomRatio;
		setScrollOffset((scaledXOffset+(pivot.x-pivot.x*zoomRatio)), (pivot.y - zoomRatio*pivot.y + scaledYOffset));
	}
	
	public void reportError(int page, Throwable t) {
		Logger.logWarning("Error for page[" + page + "]: " + Log.getStackTraceString(t));
		if (errorListener != null) {
			errorListener.onPageError(page, t);
		}
	}
	
	/**
	 * Called once the pages are loaded.
	 *
	 * @param firstPageHandle
	 *            The first loaded page.
	 * @param secondPageHandle
	 *            The second loaded page.
	 */
	public void onPagesLoaded(final PdfDocument firstPageHandle, final PdfDocument secondPageHandle) {
		// Store the state, the handle and then invalidate so we can actually render the pages.
		state = State.LOADED;
		this.firstPageHandle = firstPageHandle;
		this.secondPageHandle = secondPageHandle;
		if (firstPageHandle != null) pdfiumCore.openPage(firstPageHandle, 0);
		if (secondPageHandle != null) pdfiumCore.openPage(secondPageHandle, 0);

		// Update our optimal sizes.
		updateOptimalSize();

		// The handles and optimal size must be set before the cache task and rendering handler are
		// created, because markShown renders parts straight away.
		cacheTask = new PartCacheTask(this);

		// If we haven't started the rendering thread, start it.
		if (renderThread == null || !renderThread.isAlive()) {
			// A HandlerThread can be started only once, hence a new one each time.
			renderThread = new HandlerThread("PDF Renderer");
			renderThread.start();
		}

		// Create a new rendering handler.
		renderingHandler = new RenderingHandler(renderThread.getLooper(), this, pdfiumCore, firstPageHandle, secondPageHandle);

		// Mark the page as shown.
		markShown();

		// Notify the load callback.
		if (loadCallback != null) {
			loadCallback.onLoadComplete();
		}
	}

	/**
	 * Called once a part is rendered and further draw calls are issued.
	 *
	 * @param part
	 *            The part that is rendered.
	 */
    public void onPartRendered(RenderedPart part) {
		// Parts flagged obsolete are dropped without being cached.
		if (!part.isObsolete()) {
            cacheManager.addPart(part);
            redraw();
		}
    }

	/**
	 * Sets whether this view can be scrolled.
	 *
	 * @param scrollable
	 *        True if this view can be scrolled.
	 */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	/**
	 * Applies the zoom factor to the given value.
	 *
	 * @param value
	 *            The value that should be zoomed.
	 * @return
	 *            The zoomed value.
	 */
	public float applyZoom(float value) {
		return value * zoom;
	}

	/**
	 * Cancels a running load task and forces the renderer to stop all the rendering.
	 */
	public void cancelLoad() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (renderingHandler != null) {
			// Drops pending render messages, as recycle and renderParts do.
			renderingHandler.removeMessages(RenderingHandler.MSG_RENDER_PART);
		}
	}

	/**
	 * Scrolls the view by the given amounts.
	 *
	 * @param scrollX
	 * 		Scrolling along X-axis.
	 * @param scrollY
	 * 		Scrolling along Y-axis.
	 */
	public void scrollBy(float scrollX, float scrollY) {
		setScrollOffset(currentXOffset + scrollX, currentYOffset + scrollY);
	}

	/**
	 * Zooms the view so that it will be displayed on the screen by a multiple of the given zoom factor.
	 *
	 * @param factor
	 * 		Relative zoom factor.
	 * @param pointerLoc
	 * 		Pointer location in view coordinates.
	 */
	public void zoomBy(float factor, PointF pointerLoc) {
		this.zoomAround(zoom * factor, pointerLoc);
	}
	
	/**
	 * Makes the page render visible.
	 */
	void markShown() {
		if (!recycled) {
			state = State.SHOWN;
			renderParts();
		}
	}
                                                                                   
	/**
	 * Animates the zoom around the center of the view.
	 *
	 * @param newZoom
	 *        The new zoom -factor.
	 */
	public void zoomToCenter(float newZoom) {
		scroller.animateZoom(getWidth() / 2, getHeight() / 2, zoom, newZoom);
	}

	/**
	 * Called once the view is clicked.
	 *
	 * @param x
	 *        Screen click location X.
	 * @param y
	 *        Screen click location Y.
	 * @return
	 *        True if the event is consumed by this click. False if this event needs
	 *        to be processed further (e.g. click on a link).
	 */
	public boolean onSingleTap(float x, float y) {
		if (clickListener != null) {
			// First, determine which page and the coordinates of the tap.
			float px = (x - currentXOffset) / optimalPageWidth / zoom;
			float py = (y - currentYOffset) / optimalPageHeight / zoom;
			int page = 0;
			if (px > 1.0f) {
				page = 1;
				px -= 1.0f;
			}
			return clickListener.onSingleClick(px, py, page);
		}
		return false; 
	}

	/**
	 * Clears both pages if they were shown, or does nothing.
	 */
	public void releasePages() {
		// Only rendered parts and handles are dropped. The preview bitmaps and page records
		// remain, and recycled stays false.
		if (state == State.SHOWN) {
			cacheManager.clear();
			if (pdfiumCore != null) {
				if (firstPageHandle != null) pdfiumCore.closeDocument(firstPageHandle);
				if (secondPageHandle != null) pdfiumCore.closeDocument(secondPageHandle);
			}
			firstPageHandle = null;
			secondPageHandle = null;
			cacheTask = null;
			state = State.DEFAULT;
			
			redraw();
		}
	}

	/**
	 * Recycles this {@link PageView}, after which it can be used again.
	 */
	public void recycle() {
		// Animations, bitmap loads, pending renders and the load task are stopped before the
		// resources they use are released.
		scroller.stopAll();
		
		if (firstPage != null) BitmapLoader.getInstance().cancel("first_page_" + firstPage.getId());		
		if (secondPage != null) BitmapLoader.getInstance().cancel("second_page_" + secondPage.getId());
		
		if (renderingHandler != null) {
            renderingHandler.removeMessages(RenderingHandler.MSG_RENDER_PART);
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		cacheManager.clear();
		if (pdfiumCore != null) {
			if (firstPageHandle != null) pdfiumCore.closeDocument(firstPageHandle);
			if (secondPageHandle != null) pdfiumCore.closeDocument(secondPageHandle);
		}
		if (firstPageBitmap != null) {
			BitmapRecycler.recycle(firstPageBitmap);
			firstPageBitmap = null;
		}
		if (secondPageBitmap != null) {
			BitmapRecycler.recycle(secondPageBitmap);
			secondPageBitmap = null;
		}
		firstPage = null;
		secondPage = null;
		firstPageHandle = null;
		secondPageHandle = null;
		cacheTask = null;
		// Setting this allows the next load call to proceed.
		recycled = true;
				
		this.state = State.DEFAULT;
	}

	/**
	 * Renders the parts of the pages.  Pending render messages are dropped, the cache manager
	 * starts a new set and the cache task is asked for the parts to display.
	 */
	public void renderParts() {
		// Does nothing until layout has produced a non-zero page size.
		if (optimalPageWidth != 0 && optimalPageHeight != 0) {
			if (renderingHandler != null) {
				renderingHandler.removeMessages(RenderingHandler.MSG_RENDER_PART);
			}
	
			cacheManager.beginNewSet();		
			if (cacheTask != null) cacheTask.loadVisibleParts();
			
			redraw();
		}
	}

	public void redraw() {
		invalidate();
	}

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	public float getCurrentXOffset() {
		return currentXOffset;
	}

	public float getCurrentYOffset() {
		return currentYOffset;
	}

	public float getMaxZoom() {
		return maxZoom;
	}

	public float getMinZoom() {
		return minZoom;
	}

	OnAnimatedListener getOnAnimatedListener() {
		return animationListener;
	}

	public float getOptimalPageHeight() {
		return optimalPageHeight;
	}

	public float getOptimalPageWidth() {
		return optimalPageWidth;
	}

	public int getPageCount() {
		return pageCount;
	}

	public float getPositionOffset() {
		// 0 at the left edge and 1 at the right edge. For example, 2400 px of content in a 1080 px
		// view at offset -660 gives 0.5.
		float offset = -currentXOffset / (pageCount * applyZoom(optimalPageWidth) - getWidth());
		return RangeUtils.clamp(offset, 0, 1);
	}

	public RenderingHandler getRenderingHandler() {
		return renderingHandler;
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * Updates the rendering on the screen.  This determines the page at the current offset and
	 * either marks the pages as shown or renders the parts again.
	 */
	public void updateRendering() {
		int page = 0;
		float offset = Math.abs(currentXOffset) + getHeight() / 5;
		page = (int) Math.floor((offset / applyZoom(optimalPageWidth)));
		if (page >= 0 && page <= pageCount - 1 && page != 0) {
			markShown();	
		} else {
			renderParts();
		}
	}

	public boolean isZoomed() {
		// An exact float comparison. resetZoom animates back to this same value.
		return zoom != minZoom;
	}

	public void resetZoom() {
		zoomToCenter(minZoom);
	}

	public boolean isAnimating() {
		return animating;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	/**
	 * Sets the maximum zoom amount.  It is to your discretion which value would be a good minimum/maximum for your
	 * layout.  Setting this value to an incorrect value may result in weird behaviour.
	 *
	 * @param maxZoom
	 *        The maximum zoom multiplier.
	 */
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	/**
	 * Sets the minimum zoom amount.  It is to your discretion which value would be a good minimum/maximum for your
	 * layout.  Setting this value to an incorrect value may result in weird behaviour.
	 *
	 * @param minZoom
	 *        The minimum zoom multiplier.
	 */
	public void setMinZoom(float minZoom) {
		this.minZoom = minZoom;
	}

	/**
	 * Sets the current position of this {@link PageView}
	 *
	 * @param offset
	 *            The new X position.
	 */
	public void setPositionOffset(float offset) {
		// This is the inverse of getPositionOffset, so 0.5 maps back to -660 in the example there.
		setScrollOffset((-pageCount * applyZoom(optimalPageWidth) + getWidth()) * offset, currentYOffset);
		updateRendering();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Releases bitmaps, handles, pending work and the render thread when the view leaves the
		// window.
		recycle();
		if (renderThread != null) renderThread.quit();
		super.onDetachedFromWindow();
	}

	/**
	 * Paints the page on the current position, and draws the gutters separately.
	 *
	 * @param canvas
	 * 		Canvas to draw on.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode()) return;
		
		// Layer order is white background, preview bitmaps, then sharp parts, with gutters last.
		canvas.drawColor(Color.WHITE);

		// First draw the page itself.
		canvas.translate(currentXOffset, currentYOffset);
		
		if (!recycled) {
			// Draw the first page.
			if (firstPageBitmap != null && !firstPageBitmap.isRecycled()) {
				pageBounds.right = (int) applyZoom(optimalPageWidth);
				pageBounds.bottom = (int) applyZoom(optimalPageHeight);
				canvas.drawBitmap(firstPageBitmap, null, pageBounds, pagePaint);
			}
			// Draw the second page.
			if (secondPageBitmap != null && !secondPageBitmap.isRecycled()) {
				int xOffset = (int) applyZoom(optimalPageWidth);
				canvas.translate(xOffset, 0);
				// pageBounds has left and top at 0. After translating by one page width, right is
				// that same width.
				pageBounds.right = xOffset;
				pageBounds.bottom = (int) applyZoom(optimalPageHeight);
				canvas.drawBitmap(secondPageBitmap, null, pageBounds, pagePaint);
				canvas.translate(-xOffset, 0);
			}
			
			// Now, if the zoomPageView is shown and we're not scrolling, draw the parts that we're
			// currently showing.
			if (state == State.SHOWN && !scroller.isAnimating() && !(zoom < maxZoom / 2 && touchListener.isScrolling())) {
				for (RenderedPart renderedPart : cacheManager.getParts()) {
					drawPart(canvas, renderedPart);
				}			
			}

			// The translation is undone so the gutters stay fixed in view space instead of
			// scrolling with the pages.
			canvas.translate(-currentXOffset, -currentYOffset);
		
			// Draw the gutters on either side of the image.
			if (leftGutter != null && rightGutter != null) {
				canvas.drawRect(leftGutter, gutterPaint);
				canvas.drawRect(rightGutter, gutterPaint);			
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only the first layout computes sizes here. Later changes arrive through onSizeChanged.
		if (!layoutDone) {
			layoutDone = true;
			updateOptimalSize();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!isInEditMode()) {
			// Stops animations because the old offsets and sizes no longer apply. The view then
			// re-renders and is re-centred using one page width, which setScrollOffset clamps.
			scroller.stopAll();
			updateOptimalSize();
			renderParts();
			setScrollOffset(centerX(), currentYOffset);
		}
	}
}
