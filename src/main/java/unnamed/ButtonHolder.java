/*
 * Holds a single Button whose label and tint come from the app's button styling; an empty or null
 * label hides the button.
 */
package unnamed;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

public class ButtonHolder extends RecyclerView.ViewHolder {

	private Button button;

	public ButtonHolder(View view) {
		super(view);
		this.button = (Button) view;
	}

	public void setLabel(String label) {
		if (button != null) {
			if (TextUtils.isEmpty(label)) {
				button.setVisibility(View.GONE);
			} else {
				button.setText(label);
				// Clearing the transformation method shows the label in its given case instead of
				// any caps transformation from the theme.
				button.setTransformationMethod(null);
				button.setVisibility(View.VISIBLE);
				ButtonStyle style = SettingsManager.getInstance().getSettings(true).getButtonStyling();
				// drop shadow.
				if (style.getDropShadow()) {
					AppUtils.addTextShadow(button);
				}
				Drawable background = button.getBackground();
				if (background != null) {
					// MULTIPLY tints the existing background with the primary color. A color
					// string that cannot be parsed throws, and the catch leaves the background
					// untinted.
					try {
						background.setColorFilter(Color.parseColor(style.getPrimaryColor()), PorterDuff.Mode.MULTIPLY);
					} catch (Exception e) {
					}

				}
			}
		}
	}

}
