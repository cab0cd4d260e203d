package unnamed;

import android.view.View;

/**
 * Something views can be looked up in by id: an activity, or a fragment's root view.
 */
public interface ViewFinder {

  <T extends View> T findView(int id);
}
