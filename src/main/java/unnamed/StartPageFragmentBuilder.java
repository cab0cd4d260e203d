package unnamed;

public class StartPageFragmentBuilder extends FragmentBuilder<StartPageFragmentBuilder, StartPageFragment> {

    public static StartPageFragmentBuilder builder() {
        return new StartPageFragmentBuilder();
    }

    public StartPageFragmentBuilder setUrl(String url) {
        arguments.putString(StartPageFragment.URL_ARG, url);
        return this;
    }

    public StartPageFragmentBuilder setStartPage(boolean startPage) {
        arguments.putBoolean(StartPageFragment.START_PAGE_ARG, startPage);
        return this;
    }

    @Override
    public StartPageFragment build() {
        StartPageFragment fragment = new StartPageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
