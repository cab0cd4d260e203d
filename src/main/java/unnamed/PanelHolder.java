package unnamed;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.valnomex.whitelabel.managers.store.model.Panel;

public class PanelHolder extends BaseStoreHolder {

	private WebView webView;

	public PanelHolder(View itemView) {
		super(itemView);
		webView = ((WebView) itemView);
		// JavaScript is enabled for every panel page.
		webView.getSettings().setJavaScriptEnabled(true);
	}

	@Override
	public void bind(Object data, Activity activity) {
		if (data instanceof Panel) {
			final Panel panel = (Panel) data;
			webView.loadUrl(panel.getUrl());
			// height follows the panel's height-to-width ratio; before layout the width is 0, so it
			// is read once the list has measured the row at its width (ratio 0.5 on 800 gives 400)
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.getLayoutParams().height = (int) (webView.getMeasuredWidth() * panel.getHeightRatio());
					webView.requestLayout();
				}
			});
		}
	}
}
