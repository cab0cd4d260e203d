package unnamed;

/**
 * Called with the page offset and the on-screen size of one page, the same values as
 * OverlayView.setTransform takes.
 */
public interface OnAnimatedListener {

    void onAnimated(float offsetX, float offsetY, float pageWidth, float pageHeight);
}
