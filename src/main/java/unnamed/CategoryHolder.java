/*
 * Binds a category heading row with a title and an optional more button tagged with the category
 * name; a category without magazines collapses the row.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valnomex.whitelabel.managers.store.model.Category;
import com.valnomex.whitelabel.managers.store.model.Magazine;
import com.valnomex.wl.bmwmotorrad.R;

import java.util.List;

public class CategoryHolder extends BaseStoreHolder {

	private Button moreButton;
	private TextView titleView;



	public CategoryHolder(View itemView, boolean showMoreButton) {
		super(itemView);
		titleView = (TextView) itemView.findViewById(R.id.issue_title);
		moreButton = (Button) itemView.findViewById(R.id.category_more_button);
		// The more button's visibility is fixed per holder, so StoreAdapter uses two view types
		// for categories with and without it.
		moreButton.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);
	}

	@Override
	public void bind(Object data, Activity activity) {
		if (data instanceof Category) {
			final Category cat = (Category) data;
			List<Magazine> magazines = cat.getMagazines();
			if (magazines == null || magazines.isEmpty()) {
				// The cell may be recycled, so the other branch has to set VISIBLE again.
				itemView.setVisibility(View.GONE);
			} else {
				itemView.setVisibility(View.VISIBLE);
				// A null title becomes empty text, so a recycled cell does not keep the previous
				// category's title.
				titleView.setText(cat.getTitle() == null ? "" : cat.getTitle());
				// The more button carries the category name, the key StoreFetchManager.getCategory looks up.
				moreButton.setTag(cat.getName());
			}
		}
	}

}
