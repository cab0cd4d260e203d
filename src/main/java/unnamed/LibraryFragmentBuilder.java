/*
 * Makes a LibraryFragment that carries the argument bundle collected by the inherited builder;
 * build attaches the bundle before returning.
 */
package unnamed;

import org.androidannotations.api.builder.FragmentBuilder;


public class LibraryFragmentBuilder extends FragmentBuilder<LibraryFragmentBuilder, LibraryFragment> {

	public static LibraryFragmentBuilder builder() {
		return new LibraryFragmentBuilder();
	}

	@Override
	public LibraryFragment build() {
		LibraryFragment fragment = new LibraryFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
