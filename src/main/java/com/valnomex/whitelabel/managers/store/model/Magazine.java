/*
 * One issue in the store, filled by Gson from the reply and passed between components as a
 * Parcelable. Boxed fields keep a missing key apart from a false or zero value, and they keep that
 * difference through parcelling. The getters flatten missing values to defaults: empty strings, 0
 * pages, false flags. The ID, title and product IDs can still come back null.
 */
package com.valnomex.whitelabel.managers.store.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Magazine implements Parcelable {

	@SerializedName("id")
	@Expose
	private String mId;

	@SerializedName("name")
	@Expose
	private String mName;

	@SerializedName("title")
	@Expose
	private String mTitle;

	/**
	 * Boxed so an absent end_page stays null rather than 0; getEndPage maps it to 0.
	 */
	@SerializedName("end_page")
	@Expose
	private Integer mEndPage;

	@SerializedName("xform_capable")
	@Expose
	private Boolean mXFormCapable;

	@SerializedName("unlocked")
	@Expose
	private Boolean mUnlocked;

	@SerializedName("free")
	@Expose
	private Boolean mFree;

	@SerializedName("product_id")
	@Expose
	private String mProductId;

	@SerializedName("android_product_id")
	@Expose
	private String mAndroidProductId;

	@SerializedName("backend_product_id")
	@Expose
	private String mBackendProductId;

	@SerializedName("price")
	@Expose
	private String mPrice;

	@SerializedName("cover_url")
	@Expose
	private String mCoverUrl;

	@SerializedName("image_url")
	@Expose
	private String mImageUrl;

	public Magazine() {
	}

	protected Magazine(Parcel in) {
		mId = in.readString();
		mName = in.readString();
		mTitle = in.readString();
		// readValue is paired with writeValue because it reads the type tag that writeValue adds,
		// so it can hand back null. Every read must match writeToParcel field by field, in order.
		mEndPage = (Integer) in.readValue(Integer.class.getClassLoader());
		mXFormCapable = (Boolean) in.readValue(Boolean.class.getClassLoader());
		mUnlocked = (Boolean) in.readValue(Boolean.class.getClassLoader());
		mFree = (Boolean) in.readValue(Boolean.class.getClassLoader());
		mProductId = in.readString();
		mAndroidProductId = in.readString();
		mBackendProductId = in.readString();
		mPrice = in.readString();
		mCoverUrl = in.readString();
		mImageUrl = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeString(mTitle);
		// writeValue stores null as well as a value, which writeInt could not do, so a missing
		// entry survives the round trip.
		dest.writeValue(mEndPage);
		dest.writeValue(mXFormCapable);
		dest.writeValue(mUnlocked);
		dest.writeValue(mFree);
		dest.writeString(mProductId);
		dest.writeString(mAndroidProductId);
		dest.writeString(mBackendProductId);
		dest.writeString(mPrice);
		dest.writeString(mCoverUrl);
		dest.writeString(mImageUrl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Magazine> CREATOR = new Creator<Magazine>() {
		@Override
		public Magazine createFromParcel(Parcel source) {
			return new Magazine(source);
		}

		@Override
		public Magazine[] newArray(int size) {
			return new Magazine[size];
		}
	};

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName == null ? "" : mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getEndPage() {
		return mEndPage == null ? 0 : mEndPage;
	}

	public boolean isXFormCapable() {
		return mXFormCapable != null && mXFormCapable;
	}

	/**
	 * Owned means unlocked; there is no separate ownership state, so setUnlocked changes both
	 * answers.
	 */
	public boolean isOwned() {
		return isUnlocked();
	}

	public boolean isUnlocked() {
		return mUnlocked != null && mUnlocked;
	}

	public void setUnlocked(boolean unlocked) {
		// Autoboxes into the field, so after this call the flag is no longer null.
		mUnlocked = unlocked;
	}

	public boolean isFree() {
		return mFree != null && mFree;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getAndroidProductId() {
		return mAndroidProductId;
	}

	public String getBackendProductId() {
		return mBackendProductId;
	}

	public String getPrice() {
		return mPrice == null ? "" : mPrice;
	}

	/**
	 * The purchase label is the price text as received, and empty when the reply had none.
	 */
	public String getPurchaseLabel() {
		return getPrice();
	}

	/**
	 * The thumbnail is the cover_url value, empty when missing; getCoverUrl and getThumbnail both
	 * return this same value.
	 */
	public String getThumbnailUrl(Context context) {
		return mCoverUrl == null ? "" : mCoverUrl;
	}

	public String getCoverUrl(Context context) {
		return getThumbnailUrl(context);
	}

	public Uri getThumbnail(Context context) {
		// A missing cover gives Uri.parse of the empty string, an empty Uri rather than null.
		return Uri.parse(getThumbnailUrl(context));
	}

	public String getImageUrl() {
		return mImageUrl == null ? "" : mImageUrl;
	}
}
