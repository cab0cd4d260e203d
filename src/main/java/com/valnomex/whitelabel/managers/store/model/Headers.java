/*
 * Holds the store's header images for both orientations, each in a full and a small size, plus a
 * link. Each image getter passes the small URL first and the big one second to pick, which chooses
 * by screen density and never returns null.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.AppUtils;

public class Headers {

	@SerializedName("portrait_image_url")
	@Expose
	private String mPortraitImageUrl;

	@SerializedName("portrait_image_url_small")
	@Expose
	private String mPortraitImageUrlSmall;

	@SerializedName("landscape_image_url")
	@Expose
	private String mLandscapeImageUrl;

	@SerializedName("landscape_image_url_small")
	@Expose
	private String mLandscapeImageUrlSmall;

	@SerializedName("link")
	@Expose
	private String mLink;

	public String getPortraitImageUrl(Context context) {
		return pick(context, mPortraitImageUrlSmall, mPortraitImageUrl);
	}

	public String getLandscapeImageUrl(Context context) {
		return pick(context, mLandscapeImageUrlSmall, mLandscapeImageUrl);
	}

	public String getLink() {
		return mLink == null ? "" : mLink;
	}

	// Low density screens take the small image, others the big one, each falling back to the other.
	private static String pick(Context context, String small, String big) {
		String selected;
		// Example: on a low density screen with an empty small URL and a set big URL, the big URL
		// is returned. When both are null or empty, the result is the empty string.
		if (AppUtils.isLowDensity(context)) {
			selected = TextUtils.isEmpty(small) ? big : small;
		} else {
			selected = TextUtils.isEmpty(big) ? small : big;
		}
		return selected == null ? "" : selected;
	}
}
