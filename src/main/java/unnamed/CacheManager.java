package unnamed;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the rendered parts. beginNewSet() starts a new set: the parts of the last set stay drawn
 * underneath until the set after it starts, unless the new set takes them over (same page, bounds
 * and zoom). Parts of older sets are recycled.
 */
public class CacheManager {

    private final List<RenderedPart> current = new ArrayList<>();
    private final List<RenderedPart> previous = new ArrayList<>();
    private final List<RenderedPart> drawn = new ArrayList<>();
    private int currentSet = 0;

    public void beginNewSet() {
        for (RenderedPart part : previous) {
            BitmapRecycler.recycle(part.getBitmap());
        }
        previous.clear();
        previous.addAll(current);
        current.clear();
        currentSet++;
    }

    public int getCurrentSet() {
        return currentSet;
    }

    public void addPart(RenderedPart part) {
        current.add(part);
    }

    /**
     * Moves a part of the previous set with the same page, bounds and zoom into the current set.
     *
     * @return true if one was found.
     */
    public boolean reuse(int pageIndex, RectF bounds, float zoom) {
        for (int i = 0; i < previous.size(); i++) {
            RenderedPart part = previous.get(i);
            if (part.getPageIndex() == pageIndex && part.getZoom() == zoom
                    && part.getPageRelativeBounds().equals(bounds) && !part.getBitmap().isRecycled()) {
                previous.remove(i);
                part.set = currentSet;
                current.add(part);
                return true;
            }
        }
        return false;
    }

    /**
     * The previous set first, so the current parts are drawn over it.
     */
    public Iterable<RenderedPart> getParts() {
        drawn.clear();
        drawn.addAll(previous);
        drawn.addAll(current);
        return drawn;
    }

    public void clear() {
        for (RenderedPart part : previous) {
            BitmapRecycler.recycle(part.getBitmap());
        }
        for (RenderedPart part : current) {
            BitmapRecycler.recycle(part.getBitmap());
        }
        previous.clear();
        current.clear();
        currentSet++;
    }
}
