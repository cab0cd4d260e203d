/*
 * Collects the issue id and the start page into the argument bundle under ReaderFragment_'s keys.
 * ReaderFragment_.readArguments reads both back in onCreate.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;


/**
 * Builds the reader fragment for an issue and a 0-based start page.
 */
public class ReaderFragmentBuilder extends FragmentBuilder<ReaderFragmentBuilder, ReaderFragment>
{

    public static ReaderFragmentBuilder builder()
    {
        return new ReaderFragmentBuilder();
    }

    public ReaderFragmentBuilder setIssueId(String issueId)
    {
        args.putString(ReaderFragment_.ISSUE_ID_ARG, issueId);
        return this;
    }

    public ReaderFragmentBuilder setPage(int page)
    {
        args.putInt(ReaderFragment_.INITIAL_PAGE_ARG, page);
        return this;
    }

    @Override
    public ReaderFragment build()
    {
        // Creates the subclass so that its lifecycle overrides read these arguments and bind the
        // views.
        ReaderFragment_ fragment = new ReaderFragment_();
        fragment.setArguments(args);
        return fragment;
    }
}
