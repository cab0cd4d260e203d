/*
 * Writes the url and the start page flag under StartPageFragment's own keys and builds that
 * fragment. The fragment reads both values back in onCreate, so the setters must be called before
 * build.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;


public class StartPageFragmentBuilder extends FragmentBuilder<StartPageFragmentBuilder, StartPageFragment> {

    public static StartPageFragmentBuilder builder() {
        return new StartPageFragmentBuilder();
    }

    public StartPageFragmentBuilder setUrl(String url) {
        args.putString(StartPageFragment.URL_ARG, url);
        return this;
    }

    public StartPageFragmentBuilder setStartPage(boolean startPage) {
        args.putBoolean(StartPageFragment.START_PAGE_ARG, startPage);
        return this;
    }

    @Override
    public StartPageFragment build() {
        StartPageFragment fragment = new StartPageFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
