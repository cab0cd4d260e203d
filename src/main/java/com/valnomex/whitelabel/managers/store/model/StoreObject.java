/*
 * The root of the store reply as Gson reads it: panels, headers, buttons and categories. Validity
 * depends only on the categories being present.
 */
package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class StoreObject {

	@SerializedName("panels")
	@Expose
	private List<Panel> mPanels;

	@SerializedName("headers")
	@Expose
	private Headers mHeaders;

	@SerializedName("buttons")
	@Expose
	private Buttons mButtons;

	@SerializedName("categories")
	@Expose
	private List<Category> mCategories;

	/**
	 * Unlike the categories, panels are returned as they are and are null when the reply lacks
	 * them.
	 */
	public List<Panel> getPanels() {
		return mPanels;
	}

	public Headers getHeaders() {
		return mHeaders;
	}

	public boolean hasButtons() {
		return mButtons != null;
	}

	public Buttons getButtons() {
		// Returns a fresh empty Buttons without keeping it, so changes to it are lost on the next
		// call. hasButtons tells a missing block apart from an empty one.
		if (mButtons == null) {
			return new Buttons();
		}
		return mButtons;
	}

	public List<Category> getCategories() {
		if (mCategories == null) {
			mCategories = new ArrayList<>();
		}
		return mCategories;
	}

	// A store is valid when the reply carried its categories.
	public boolean isValid() {
		return mCategories != null;
	}
}
