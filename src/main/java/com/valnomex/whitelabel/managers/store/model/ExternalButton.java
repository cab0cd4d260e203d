/*
 * Describes a store button that opens an external URL, plus flags for how it is shown. A missing
 * label or URL reads as an empty string, and a missing browser or pre-cache flag reads as false.
 */
package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExternalButton {

	@SerializedName("label")
	@Expose
	private String mLabel;

	@SerializedName("url")
	@Expose
	private String mUrl;

	@SerializedName("zoom_controls_enabled")
	@Expose
	private Boolean mZoomControlsEnabled;

	@SerializedName("use_simple_browser")
	@Expose
	private Boolean mUseSimpleBrowser;

	@SerializedName("do_not_pre_cache")
	@Expose
	private Boolean mDoNotPreCache;

	public String getLabel() {
		return mLabel == null ? "" : mLabel;
	}

	public String getUrl() {
		return mUrl == null ? "" : mUrl;
	}

	public boolean getUseSimpleBrowser() {
		return mUseSimpleBrowser != null && mUseSimpleBrowser;
	}

	public boolean getDoNotPreCache() {
		return mDoNotPreCache != null && mDoNotPreCache;
	}

	public boolean getZoomControlsEnabled() {
		// Unlike the other flags, a missing zoom_controls_enabled counts as true. Zoom controls
		// are on unless the reply sets the flag to false.
		return mZoomControlsEnabled == null || mZoomControlsEnabled;
	}
}
