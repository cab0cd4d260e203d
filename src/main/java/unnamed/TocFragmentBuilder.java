package unnamed;

public class TocFragmentBuilder extends FragmentBuilder<TocFragmentBuilder, TocFragment> {

    public static TocFragmentBuilder builder() {
        return new TocFragmentBuilder();
    }

    public TocFragmentBuilder issueId(String issueId) {
        arguments.putString(TocFragment.ISSUE_ID_ARG, issueId);
        return this;
    }

    @Override
    public TocFragment build() {
        TocFragment fragment = new TocFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
