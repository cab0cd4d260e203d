package unnamed;

/**
 * px and py are normalized (0..1) within the tapped page; page is 0 (left) or 1 (right).
 */
public interface OnSingleClickListener {

    boolean onSingleClick(float px, float py, int page);
}
