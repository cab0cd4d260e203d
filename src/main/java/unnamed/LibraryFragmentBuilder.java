package unnamed;

public class LibraryFragmentBuilder extends FragmentBuilder<LibraryFragmentBuilder, LibraryFragment> {

	public static LibraryFragmentBuilder builder() {
		return new LibraryFragmentBuilder();
	}

	@Override
	public LibraryFragment build() {
		LibraryFragment fragment = new LibraryFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
}
