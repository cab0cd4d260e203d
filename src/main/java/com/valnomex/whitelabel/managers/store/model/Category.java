/*
 * One store category as Gson reads it: its identity, display text, paging URLs and magazines. Only
 * the magazine list is guarded against null; each string getter returns null when its key is
 * missing.
 */
package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Category {

	@SerializedName("id")
	@Expose
	private String mId;

	@SerializedName("name")
	@Expose
	private String mName;

	@SerializedName("title")
	@Expose
	private String mTitle;

	@SerializedName("first_url")
	@Expose
	private String mFirstUrl;

	/**
	 * Stored exactly as received; nothing here resolves or checks it.
	 */
	@SerializedName("next_url")
	@Expose
	private String mNextUrl;

	@SerializedName("magazines")
	@Expose
	private List<Magazine> mMagazines;

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getFirstUrl() {
		return mFirstUrl;
	}

	public String getNextUrl() {
		return mNextUrl;
	}

	public List<Magazine> getMagazines() {
		// A category without magazines reads as an empty list that is kept on the object.
		if (mMagazines == null) {
			mMagazines = new ArrayList<>();
		}
		return mMagazines;
	}
}
