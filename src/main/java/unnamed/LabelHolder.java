/*
 * Binds a plain text heading row; only String data sets the title, anything else leaves the
 * previous text.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.valnomex.wl.bmwmotorrad.R;

public class LabelHolder extends BaseStoreHolder {

	private TextView titleView;

	public LabelHolder(View itemView) {
		super(itemView);
		titleView = (TextView) itemView.findViewById(R.id.issue_title);
	}

	@Override
	public void bind(Object data, Activity activity) {
		if (data instanceof String) {
			titleView.setText((String) data);
		}
	}
}
