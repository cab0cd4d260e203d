/*
 * Collects a page fragment's arguments into a bundle under the key names the fragment reads back,
 * then makes the fragment with that bundle. The outer class only hands out builders. Each setter
 * stores one value and returns the same builder so calls can be chained.
 */
package unnamed;

import com.valnomex.whitelabel.managers.issue.model.DynamicContent;
import com.valnomex.whitelabel.managers.issue.model.Page;
import org.androidannotations.api.builder.FragmentBuilder;

/**
 * Arguments of the reader's page fragment: the page size, the left and right page (either may be
 * null) with their dynamic content, whether it is the first fragment made and whether hotspots
 * take taps.
 */
public final class PageFragmentBuilder {

    /**
     * These keys are shared with PageFragment; renaming one here and not in the reader drops that
     * value to its default.
     */
    static final String ARG_WIDTH = "width";
    static final String ARG_HEIGHT = "height";
    static final String ARG_FIRST = "first";
    /**
     * When never set, the fragment reads interactive as true, while width, height and first read
     * as 0, 0 and false.
     */
    static final String ARG_INTERACTIVE = "interactive";
    static final String ARG_LEFT_PAGE = "leftPage";
    static final String ARG_RIGHT_PAGE = "rightPage";
    static final String ARG_LEFT_DYNAMIC_CONTENT = "leftDynamicContent";
    static final String ARG_RIGHT_DYNAMIC_CONTENT = "rightDynamicContent";

    private PageFragmentBuilder() {}

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends FragmentBuilder<Builder, PageFragment> {

        public Builder setWidth(int width) {
            args.putInt(ARG_WIDTH, width);
            return this;
        }

        public Builder setHeight(int height) {
            args.putInt(ARG_HEIGHT, height);
            return this;
        }

        public Builder setFirst(boolean first) {
            args.putBoolean(ARG_FIRST, first);
            return this;
        }

        public Builder setInteractive(boolean interactive) {
            args.putBoolean(ARG_INTERACTIVE, interactive);
            return this;
        }

        /**
         * Pages go in as Serializable and come back through a cast to Page.
         */
        public Builder setLeftPage(Page page) {
            args.putSerializable(ARG_LEFT_PAGE, page);
            return this;
        }

        public Builder setRightPage(Page page) {
            args.putSerializable(ARG_RIGHT_PAGE, page);
            return this;
        }

        /**
         * Dynamic content is stored as a parcelable array, unlike the pages.
         */
        public Builder setLeftDynamicContent(DynamicContent[] content) {
            args.putParcelableArray(ARG_LEFT_DYNAMIC_CONTENT, content);
            return this;
        }

        public Builder setRightDynamicContent(DynamicContent[] content) {
            args.putParcelableArray(ARG_RIGHT_DYNAMIC_CONTENT, content);
            return this;
        }

        @Override
        public PageFragment build() {
            PageFragment fragment = new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
