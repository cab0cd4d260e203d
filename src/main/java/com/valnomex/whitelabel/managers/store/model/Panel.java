/*
 * A store panel: a URL and a height ratio. A missing ratio reads as 0 and a missing URL as the
 * empty string.
 */
package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Panel {

	@SerializedName("url")
	@Expose
	private String mUrl;

	@SerializedName("height_ratio")
	@Expose
	private Float mHeightRatio;

	public String getUrl() {
		return mUrl == null ? "" : mUrl;
	}

	public float getHeightRatio() {
		return mHeightRatio == null ? 0f : mHeightRatio;
	}
}
