package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.Page;
import com.valnomex.whitelabel.reader.ReaderActivity;
import com.valnomex.whitelabel.reader.renderer.OverlayView;
import com.valnomex.whitelabel.reader.renderer.PageView;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.List;

/**
 * One position of the reader's pager: a page, or a spread of a left and a right page, drawn by a
 * PageView with the hotspot pins of an OverlayView on top. Sharp tiles are rendered while the
 * position is selected. Lives in ReaderFragment's child fragment manager.
 */
public class PageFragment extends Fragment implements OnAnimatedListener, OnSingleClickListener {

    private PageView pageView;
    private OverlayView overlayView;

    private Page leftPage;
    private Page rightPage;
    private int width;
    private int height;
    private boolean interactive;
    private boolean selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            width = arguments.getInt(PageFragmentBuilder.ARG_WIDTH);
            height = arguments.getInt(PageFragmentBuilder.ARG_HEIGHT);
            interactive = arguments.getBoolean(PageFragmentBuilder.ARG_INTERACTIVE, true);
            // The first fragment the adapter makes is the one shown first.
            selected = arguments.getBoolean(PageFragmentBuilder.ARG_FIRST);
            leftPage = (Page) arguments.getSerializable(PageFragmentBuilder.ARG_LEFT_PAGE);
            rightPage = (Page) arguments.getSerializable(PageFragmentBuilder.ARG_RIGHT_PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reader_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageView = (PageView) view.findViewById(R.id.reader_page_view);
        overlayView = (OverlayView) view.findViewById(R.id.reader_overlay_view);
        pageView.setMaxZoom(SettingsManager.getInstance().getSettings(true).getMaxZoom());
        overlayView.setVisibility(interactive ? View.VISIBLE : View.INVISIBLE);
        loadPages();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pageView != null) pageView.recycle();
        if (overlayView != null) overlayView.recycleBitmaps();
        pageView = null;
        overlayView = null;
    }

    private void loadPages() {
        if (pageView == null) {
            return;
        }
        pageView.builder(leftPage, rightPage)
                .setSourceSize(width, height)
                .setAnimationListener(this)
                .setClickListener(this)
                .load();
        updatePins();
        if (selected) {
            pageView.startRendering();
        }
    }

    private void updatePins() {
        if (overlayView != null) {
            overlayView.setHotPins(0, itemsFor(leftPage));
            overlayView.setHotPins(1, itemsFor(rightPage));
        }
    }

    private List<HotItem> itemsFor(Page page) {
        ReaderFragment reader = (ReaderFragment) getParentFragment();
        return page == null || reader == null ? null : reader.getItemsForPage(page.getNumber());
    }

    /**
     * A file of a page shown here has arrived: the pages are loaded again.
     */
    public void setCurrent(boolean current) {
        selected = current;
        loadPages();
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
        if (overlayView != null) {
            overlayView.setVisibility(interactive ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The hotspots were indexed again: the pins are taken anew.
     */
    public void refreshPins() {
        updatePins();
    }

    public void onPageSelected() {
        selected = true;
        if (pageView != null) {
            pageView.startRendering();
        }
    }

    public void onPageDeselected() {
        selected = false;
        if (pageView != null) {
            pageView.resetZoom();
            pageView.releasePages();
            // Lets the next selection load the documents again.
            pageView.cancelLoad();
        }
    }

    @Override
    public void onAnimated(float offsetX, float offsetY, float pageWidth, float pageHeight) {
        if (overlayView != null) {
            overlayView.setTransform(offsetX, offsetY, pageWidth, pageHeight);
        }
    }

    /**
     * A tap on a pin opens its hotspot; a tap anywhere else shows or hides the reader's bars.
     */
    @Override
    public boolean onSingleClick(float px, float py, int page) {
        if (interactive && overlayView != null) {
            String id = overlayView.findLinkAt(px, py, page);
            List<HotItem> items = id == null ? null : itemsFor(page == 0 ? leftPage : rightPage);
            if (items != null) {
                for (HotItem item : items) {
                    if (id.equals(item.getId())) {
                        ((ReaderActivity) getActivity()).handleTeaserClick(item);
                        return true;
                    }
                }
            }
        }
        ReaderFragment reader = (ReaderFragment) getParentFragment();
        if (reader != null) {
            reader.toggleUi();
        }
        return true;
    }
}
