/*
 * A subscription offer in the store: how many issues it covers, its price text and its two product
 * IDs. A missing issue count reads as 0 and a missing price as empty, but either ID may be null.
 */
package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Subscription {

	@SerializedName("issue_count")
	@Expose
	private Integer mIssueCount;

	@SerializedName("price")
	@Expose
	private String mPrice;

	@SerializedName("android_product_id")
	@Expose
	private String mAndroidProductId;

	@SerializedName("backend_product_id")
	@Expose
	private String mBackendProductId;

	public int getIssueCount() {
		return mIssueCount == null ? 0 : mIssueCount;
	}

	public String getPrice() {
		return mPrice == null ? "" : mPrice;
	}

	public String getAndroidProductId() {
		return mAndroidProductId;
	}

	public String getBackendProductId() {
		return mBackendProductId;
	}
}
