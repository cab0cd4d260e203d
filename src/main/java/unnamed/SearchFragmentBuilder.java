/*
 * Builds a SearchFragment with the builder's argument bundle; it adds no arguments of its own.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;


public class SearchFragmentBuilder extends FragmentBuilder<SearchFragmentBuilder, SearchFragment> {

	public static SearchFragmentBuilder builder() {
		return new SearchFragmentBuilder();
	}

	@Override
	public SearchFragment build() {
		SearchFragment fragment = new SearchFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
