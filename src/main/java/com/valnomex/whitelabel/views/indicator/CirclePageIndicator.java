/*
 * Draws one light grey dot for each adapter page of an attached ViewPager, centred across the
 * width, with a white dot over the current position. It registers itself as the pager's
 * page-change listener. Scroll callbacks update the page and its fractional offset, selection
 * callbacks update the snapped page, and each change triggers a redraw. The size comes from a 3 dp
 * radius: the height fits one dot plus padding, and the width takes what the layout gives.
 */
package com.valnomex.whitelabel.views.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, with the current page's dot filled. With snap on
 * the filled dot jumps when a page is selected; otherwise it follows the scroll.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;

    private ViewPager viewPager;
    private boolean snap;
    private int currentPage;
    private int snapPage;
    private float pageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp in pixels: at density 2.0 the radius is 6 px, and dot centres end up 18 px apart.
        radius = 3 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(Color.LTGRAY);
        fillPaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager pager) {
        // Unhooks from the previous pager first, so a replaced pager stops driving this view.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        // Both positions start at the pager's current item, so the first draw is right before any
        // callback arrives.
        currentPage = snapPage = pager.getCurrentItem();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    private int getCount() {
        // Zero when no pager or no adapter is set; onDraw then draws nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dot diameter plus vertical padding, plus 1 px to cover the truncating cast. With radius
        // 6 and no padding this gives 13.
        int height = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float spacing = 3 * radius;
        // Centres the row. With 5 pages, spacing 18 and width 200, the centres span 72 px, so the
        // first centre sits at 64.
        float left = (getWidth() - spacing * (count - 1)) / 2f;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, pagePaint);
        }
        // In snap mode the filled dot stays on the last selected page; otherwise it slides. For
        // example, page 2 scrolled 0.5 towards page 3 draws it halfway between those two dots.
        float position = snap ? snapPage : currentPage + pageOffset;
        canvas.drawCircle(left + position * spacing, cy, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Updated even in snap mode, so turning snap off later starts from the live position.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // snapPage moves only while snap is on. With snap off it keeps its old value until
        // setViewPager runs or a page is selected with snap on.
        if (snap) {
            snapPage = position;
        }
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
