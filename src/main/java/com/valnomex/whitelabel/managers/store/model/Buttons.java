/*
 * Holds the store's subscription offers and external link buttons, as Gson fills them from the
 * store reply.
 */
package com.valnomex.whitelabel.managers.store.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Buttons {

	@SerializedName("subscriptions")
	@Expose
	private List<Subscription> mSubscriptions;

	@SerializedName("external_buttons")
	@Expose
	private List<ExternalButton> mExternalButtons;

	public List<Subscription> getSubscriptions() {
		// Gson leaves a list null when its key is absent. Storing an empty list instead lets
		// callers loop without null checks, and items they add stay on this object.
		if (mSubscriptions == null) {
			mSubscriptions = new ArrayList<>();
		}
		return mSubscriptions;
	}

	public List<ExternalButton> getExternalButtons() {
		if (mExternalButtons == null) {
			mExternalButtons = new ArrayList<>();
		}
		return mExternalButtons;
	}
}
