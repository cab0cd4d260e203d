package unnamed;

/**
 * A class whose view fields are filled from a {@link ViewFinder} once its layout exists.
 */
public interface ViewBindable {

  void bindViews(ViewFinder finder);
}
