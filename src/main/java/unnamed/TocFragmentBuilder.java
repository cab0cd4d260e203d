/*
 * Stores the issue id under TocFragment.ISSUE_ID_ARG and builds the fragment. The fragment reads
 * the id in onCreate to load that issue's contents.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;


public class TocFragmentBuilder extends FragmentBuilder<TocFragmentBuilder, TocFragment> {

    public static TocFragmentBuilder builder() {
        return new TocFragmentBuilder();
    }

    public TocFragmentBuilder issueId(String issueId) {
        args.putString(TocFragment.ISSUE_ID_ARG, issueId);
        return this;
    }

    @Override
    public TocFragment build() {
        TocFragment fragment = new TocFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
