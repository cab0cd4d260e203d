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
			Panel p = (Panel) data;
			// The height comes from the current width; before layout the width is 0, so ratio 0.5
			// gives 400 on width 800 but 0 then.
			webView.loadUrl(p.getUrl());
			// height follows the panel's height-to-width ratio
			webView.getLayoutParams().height = (int) (webView.getWidth() * p.getHeightRatio());
		}
	}
}
