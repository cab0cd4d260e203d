package com.valnomex.whitelabel.reader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valnomex.wl.bmwmotorrad.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.BitmapRecycler;
import unnamed.HotItem;

/**
 * An overlay view which displays hot-pins for each page.  Each hot-pin is bound to a page and to a
 * target, e.g. an article or an external link.  A hot-pin is shown either as an icon or as a
 * clickable area in semi-transparent colour.
 *
 * The view is translated and scaled in-line with the page view through {@link #setTransform}.
 *
 * Original coordinates are normalized, so there's no need to scale the coordinates when updating
 * hotpins or when sensing clicks.
 */
public class OverlayView extends View {
	
	/**
	 * Debug name.
	 */
	private static final String TAG = OverlayView.class.getSimpleName();
	
	/**
	 * Local pin list for the first page.
	 */
	private List<HotPin> firstPageHotPins;

	/**
	 * Local pin list for the second page.
	 */
	private List<HotPin> secondPageHotPins;
	
	/**
	 * Local view transformations.
	 */
	private float offsetX, offsetY;
	private float zoomX, zoomY;

	/**
	 * Constructor.
	 */
	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Lets onDraw run; the layout editor preview skips it and never draws pins.
		if (!isInEditMode()) {
			setWillNotDraw(false);
		}
	}
	
	/**
	 * x and y are normalized within the given page (0..1), the same units as the pin coordinates.
	 * Only pages 0 and 1 are searched, the last pin in list order (the one drawn on top) that
	 * contains the point wins, and null means no hit.
	 */
	public String findLinkAt(float x, float y, int page) {
		if (page == 0 && firstPageHotPins != null) {
			for (int i = firstPageHotPins.size() - 1; i >= 0; i--) {
				HotPin pin = firstPageHotPins.get(i);
				if (pin != null && pin.containsPoint(x, y)) return pin.getLink();
			}			
		}
		if (page == 1 && secondPageHotPins != null) {
			for (int i = secondPageHotPins.size() - 1; i >= 0; i--) {
				HotPin pin = secondPageHotPins.get(i);
				if (pin != null && pin.containsPoint(x, y)) return pin.getLink();
			}			
		}		
		return null;
	}

	/**
	 * Releases the icon bitmaps of both pages. The pin lists stay in place.
	 */
	public void recycleBitmaps() {
		if (firstPageHotPins != null) {
			for (HotPin pin : firstPageHotPins) {
				if (pin != null) pin.recycle();
			}
		}
		if (secondPageHotPins != null) {
			for (HotPin pin : secondPageHotPins) {
				if (pin != null) pin.recycle();
			}
		}
	}

	/**
	 * zoomX and zoomY are the on-screen size of one page in pixels, because HotPin.draw multiplies
	 * normalized coordinates by them. The offsets are applied as a canvas translation in onDraw.
	 */
	public void setTransform(float offsetX, float offsetY, float zoomX, float zoomY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.zoomX = zoomX;
		this.zoomY = zoomY;
		invalidate();
	}

	/**
	 * Sets the pins for one page.
	 * 
	 * @param page
	 * 		Page index, either 0 or 1.
	 * @param hotItems
	 * 		List of hot items.
	 */
	public void setHotPins(int page, List<HotItem> hotItems) {
		// A null or empty list clears that page, so onDraw and findLinkAt skip it. Indexes other
		// than 0 and 1 are ignored.
		if (hotItems == null || hotItems.isEmpty()) {
			if (page == 0) firstPageHotPins = null;
			else if (page == 1) secondPageHotPins = null;
		} else {
			Context context = getContext();
			if (page == 0) {
				// The previous list for this page is replaced, not merged.
				firstPageHotPins = new ArrayList<HotPin>();
				for (HotItem item : hotItems) {
					firstPageHotPins.add(new HotPin(page, item, context));
				}				
			} else if (page == 1) {
				secondPageHotPins = new ArrayList<HotPin>();
				for (HotItem item : hotItems) {
					secondPageHotPins.add(new HotPin(page, item, context));
				}				
			}
		}
	}

	/**
	 * Renders the hot-pins.
	 * 
	 * @param canvas
	 * 		Canvas to draw on.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Returns early in edit mode, and when neither page has any pins.
		if (isInEditMode() || (firstPageHotPins == null ||(firstPageHotPins != null && firstPageHotPins.isEmpty()))
				&& (secondPageHotPins == null ||(secondPageHotPins != null && secondPageHotPins.isEmpty()))) {
			return;
		}
		// Pins are drawn in page space. The translation is undone after drawing so the canvas is
		// handed back unchanged.
		canvas.translate(offsetX, offsetY);
		// Render first page pins.
		if (firstPageHotPins != null) {
			for (HotPin pin : firstPageHotPins) {
				pin.draw(canvas, zoomX, zoomY);
			}			
		}
		// Render second page pins.
		if (secondPageHotPins != null) {
			for (HotPin pin : secondPageHotPins) {
				pin.draw(canvas, zoomX, zoomY);
			}			
		}
		canvas.translate(-offsetX, -offsetY);
	}

	/**
	 * Representation for a single page hot-pin.
	 */
	static class HotPin {
		
		/**
		 * Type of hot-pin.
		 */
		enum HotPinKind {
			None,
			Bitmap,
			Paint
		}

		/**
		 * Normalized coordinates of this hotpin.
		 */
		private final float normX, normY;
		
		/**
		 * Normalized size (width, height) of this hotpin.
		 */
		private final float normWidth, normHeight;
		
		/**
		 * The page this hotpin belongs to.
		 */
		private final int pageIndex;
		
		/**
		 * Optional icon.
		 */
		private Bitmap icon;
		
		/**
		 * Icon size as derived by zoom level.
		 */
		private float iconSize;
		
		/**
		 * Scaled icon on-screen bounds.
		 */
		private RectF bounds;
		
		/**
		 * Calculated coordinates.
		 */
		private float screenX, screenY;
		
		/**
		 * Hot-pin type.
		 */
		private HotPinKind kind;

		/**
		 * Target link for this hotpin.
		 */
		private final String link;

		private static Paint bitmapPaint;
		private static Paint areaPaint;
		
		/**
		 * Constructor.
		 * 
		 * @param page
		 * 		Page index this hot-pin belongs to.
		 * @param item
		 * 		The hot item to represent.
		 * @param context
		 * 		Context used for loading the icons.
		 */
		HotPin(int page, HotItem item, Context context) {
			// The item coordinates are percentages of the page. Dividing by 100 gives 0..1, e.g.
			// 25 becomes 0.25.
			pageIndex = page;
			normX = item.getX() / 100.0f;
			normY = item.getY() / 100.0f;
			normWidth = item.getWidth() / 100.0f;
			normHeight = item.getHeight() / 100.0f;
			// The link handed to click handling is the item's id.
			link = item.getId();

			// The Paint objects are shared by all hot-pins and created once.
			if (bitmapPaint == null) {
				bitmapPaint = new Paint();
				bitmapPaint.setColor(Color.WHITE);
			}
			if (areaPaint == null) {
				areaPaint = new Paint();
				areaPaint.setColor(Color.rgb(52, 152, 219));
				// An alpha of 63 out of 255 is roughly 25% opacity, so the page stays visible
				// under the area.
				areaPaint.setAlpha(63);
			}
			
			// Types 1, 3 and 6 show an icon, and type 2 shows a filled area. Any other type leaves
			// kind null, so it draws nothing, but containsPoint still tests its rectangle.
			switch (item.getType()) {
			case HotItem.TYPE_REGULAR_HOT: {
				icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.reader_hotpin_article);
				// bounds exists only for icon kinds and is reused on every draw.
				bounds = new RectF();
				kind = HotPinKind.Bitmap;
				break;
			}
			case HotItem.TYPE_LINK_HOT: {
				kind = HotPinKind.Paint;
				break;
			}
			case HotItem.TYPE_VIDEO_HOT: {
				icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.reader_hotpin_video);
				bounds = new RectF();
				kind = HotPinKind.Bitmap;				
				break;
			}
			case HotItem.TYPE_EXTERNAL_LINK_HOTPIN: {
				icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.reader_hotpin_external);
				bounds = new RectF();
				kind = HotPinKind.Bitmap;
				break;
			}
			default:
				break;
			}
		}

		/**
		 * Returns the associated link.
		 */
		String getLink() {
			return link;
		}

		/**
		 * Draws the internals of the hot-pin.
		 * 
		 * @param canvas
		 * 		Canvas to draw on.
		 */
		void draw(Canvas canvas, float zoomX, float zoomY) {
			// pageIndex * zoomX shifts second-page pins right by one page width. For example,
			// zoomX 500 and normX 0.2 on page 1 gives 0.2*500 + 500 = 600.
			screenX = normX * zoomX + pageIndex * zoomX;
			screenY = normY * zoomY;
			if (kind == HotPinKind.Bitmap && icon != null) {
				// The icon size is 7.5% of the on-screen page height, e.g. zoomY 1000 gives 75 px.
				iconSize = zoomY * 0.075f;
				bounds.set(screenX - iconSize / 2.0f, screenY - iconSize / 2.0f, screenX + iconSize / 2.0f, screenY + iconSize / 2.0f);
				canvas.drawBitmap(icon, null, bounds, bitmapPaint);
			} else if (kind == HotPinKind.Paint) {
				canvas.drawRect(screenX, screenY, screenX + zoomX * normWidth, screenY + zoomY * normHeight, areaPaint);
			}
		}

		/**
		 * Tests if the given point is inside the hotpin's clickable area.
		 * 
		 * @param x
		 * 		X coordinate, normalized.
		 * @param y
		 * 		Y coordinate, normalized.
		 * @return
		 * 		True if the point is inside the clickable area.
		 */
		boolean containsPoint(float x, float y) {
			if (kind == HotPinKind.Bitmap) {
				// Icons are hit inside a radius of 0.075 in normalized units around (normX,
				// normY). Since x and y are normalized separately, this area is elliptical on
				// screen when the page is not square.
				return Math.sqrt((normX - x) * (normX - x) + (normY - y) * (normY - y)) < 0.075f;
			} else {
				// The rectangle starts at the top-left (normX, normY). RectF.contains includes the
				// left and top edges but not the right and bottom ones.
				return (new RectF(normX, normY, normX + normWidth, normY + normHeight)).contains(x, y);
			}
		}
		
		/**
		 * Recycles all associated bitmaps.
		 */
		void recycle() {
			// Only icon kinds hold a bitmap.
			if (icon != null) BitmapRecycler.recycle(icon);
		}
	}
}
