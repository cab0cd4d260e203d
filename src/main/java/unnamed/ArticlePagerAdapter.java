/*
 * Turns an issue's stored pages into ViewPager positions, either one page per position or in
 * spreads. In spread mode, position 0 holds only page index 0, on the right, and position p holds
 * indices 2p-1 and 2p. getItem builds each PageFragment with the current interactive flag and
 * records it by position. destroyItem forgets it again. As the pager's page-change listener, the
 * adapter deselects the previous fragment, selects the new one, remembers currentPosition and
 * reports the position to the listener. setInteractive, updateAdjacentFragment and refreshPins
 * reach only the fragments still recorded.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;

import java.util.List;

public class ArticlePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    private Issue issue;
    private boolean singlePage;
    /**
     * Applied to every fragment getItem creates later, as well as to the live ones in
     * setInteractive.
     */
    private boolean interactive = true;
    private ResultCallback<Integer> pageSelectedListener;

    private int currentPosition;
    /**
     * Keyed by pager position. It holds only fragments built by getItem and not yet passed to
     * destroyItem.
     */
    private SparseArray<PageFragment> fragments;

    private ReaderFragment fragment;

    public ArticlePagerAdapter(ReaderFragment fragment, Issue issue, boolean isSingle) {
        super(fragment.getChildFragmentManager());
        this.fragment = fragment;
        this.issue = issue;
        this.singlePage = isSingle;
        this.currentPosition = 0;

        fragments = new SparseArray<>();
    }

    /**
     * Only the fragment showing the given 0-based page index is updated. It is marked current only
     * if that position is the selected one.
     */
    public void updateAdjacentFragment(int index) {
        // In spread mode, index 0 maps to position 0, indices 1 and 2 to position 1, and index 3
        // to (3+1)/2 = 2, matching the pages getItem places at each position.
        int position = singlePage ? index : (index + 1) / 2;
        PageFragment fragment = fragments.get(position);
        if (fragment != null) {
            fragment.setCurrent(position == currentPosition);
        }
    }

    public void setPageSelectedListener(ResultCallback<Integer> pageSelectedListener) {
        this.pageSelectedListener = pageSelectedListener;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;

        // With no live fragment, only the flag is stored and it takes effect through getItem.
        if (fragments == null || fragments.size() == 0) {
            return;
        }

        // Keys are positions and can have gaps, so the loop walks by index and looks each key up
        // with keyAt.
        for (int i = 0; i < fragments.size(); i++) {
            try {
                PageFragment fragment = fragments.get(fragments.keyAt(i));
                if (fragment != null) {
                    fragment.setInteractive(this.interactive);
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Refreshes the pins of the fragment showing the given 1-based page, if it is still alive.
     */
    public void refreshPins(int page) {
        // The page number is 1-based. Single mode uses page-1; spread mode uses page/2, so page 1
        // goes to position 0 and pages 2 and 3 go to position 1.
        PageFragment fragment = fragments.get(singlePage ? page - 1 : page / 2);
        if (fragment != null) {
            fragment.refreshPins();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        selectPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the entry first keeps a destroyed fragment from being reached by later
        // selection or refresh calls.
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        if (issue == null) {
            return 0;
        }

        if (singlePage) {
            return issue.getStoragePages().size();
        }
        else {
            // size / 2 is integer division. Four pages give 4/2+1 = 3 positions, the last with an
            // empty right slot, and five pages also give 3.
            return (int) Math.ceil(issue.getStoragePages().size() / 2) + 1;
        }
    }

    @Override
    public Fragment getItem(int position) {
        PageFragmentBuilder.Builder builder = PageFragmentBuilder.builder()
                .setWidth(issue.getPageWidth())
                .setHeight(issue.getPageHeight())
                .setFirst(fragments.size() == 0)
                .setInteractive(interactive);

        if (singlePage) {
            builder.setLeftPage(issue.getStoragePages().get(position));
            // Dynamic content is looked up by 1-based page number, hence the +1.
            List<DynamicContent> dynamicContent = issue.getDynamicContentForPage(position + 1);
            if (dynamicContent != null && !dynamicContent.isEmpty()) {
                DynamicContent[] contentArray = new DynamicContent[dynamicContent.size()];
                dynamicContent.toArray(contentArray);
                builder.setLeftDynamicContent(contentArray);
            }
        }
        else {
            // Position 0 gives left -1, so no left page and the first page on the right. Position
            // 2 gives indices 3 and 4.
            int leftPageIndex = position * 2 - 1;
            int rightPageIndex = position * 2;

            Page leftPage = leftPageIndex >= 0 ? issue.getStoragePages().get(leftPageIndex) : null;
            Page rightPage = rightPageIndex < issue.getStoragePages().size() ? issue.getStoragePages().get(rightPageIndex) : null;

            builder.setLeftPage(leftPage)
                    .setRightPage(rightPage);

            // The 1-based lookups for position p are 2p for the left page and 2p+1 for the right.
            List<DynamicContent> dynamicContent = issue.getDynamicContentForPage(leftPageIndex + 1);
            if (dynamicContent != null && !dynamicContent.isEmpty()) {
                DynamicContent[] contentArray = new DynamicContent[dynamicContent.size()];
                dynamicContent.toArray(contentArray);
                builder.setLeftDynamicContent(contentArray);
            }

            dynamicContent = issue.getDynamicContentForPage(rightPageIndex + 1);
            if (dynamicContent != null && !dynamicContent.isEmpty()) {
                DynamicContent[] contentArray = new DynamicContent[dynamicContent.size()];
                dynamicContent.toArray(contentArray);
                builder.setRightDynamicContent(contentArray);
            }
        }

        PageFragment fragment = builder.build();
        fragments.put(position, fragment);

        return fragment;
    }

    private void selectPage(int position) {
        if (fragments != null && fragments.size() != 0) {
            // The previous fragment is told only when the selection actually moves to another
            // position.
            if (currentPosition != position) {
                try {
                    PageFragment prevFragment = fragments.get(currentPosition);
                    if (prevFragment != null) {
                        prevFragment.onPageDeselected();
                    }
                } catch (Exception e) {}
            }

            try {
                PageFragment fragment = fragments.get(position);
                if (fragment != null) {
                    fragment.onPageSelected();
                }
            }
            catch (Exception e) {}
        }

        // Updated even when no fragment is alive, so updateAdjacentFragment compares against the
        // latest selection.
        currentPosition = position;

        if (pageSelectedListener != null) {
            pageSelectedListener.onResult(position);
        }
    }
}
