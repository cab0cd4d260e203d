/*
 * Fallback holder for unknown view types; it hides its blank view whatever data it receives.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

public class EmptyHolder extends BaseStoreHolder {

	public EmptyHolder(View view) {
		super(view);
	}

	@Override
	public void bind(Object data, Activity activity) {
		itemView.setVisibility(View.GONE);
	}

}
