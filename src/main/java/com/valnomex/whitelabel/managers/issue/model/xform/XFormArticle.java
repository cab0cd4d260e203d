/*
 * Describes one article built by Gson from JSON or rebuilt from a Parcel: id, category, images,
 * order, page, title, timestamp, description, web view string and audio URL. Getters return "" for
 * missing strings, an empty list for missing images and -1 for a missing page, storing that
 * default in the field. The parcel constructor reads fields in the order writeToParcel writes
 * them, and the page is left out of both, so a parcelled copy reports -1 from getPage.
 */
package com.valnomex.whitelabel.managers.issue.model.xform;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class XFormArticle implements Parcelable {

    @Expose @SerializedName("id") private String mId;
    @Expose @SerializedName("category_id") private String mCategoryId;
    @Expose @SerializedName("images") private ArrayList<XFormTextImage> mImages;
    /**
     * A primitive, so a missing key reads as 0, unlike the boxed page, which stays null.
     */
    @Expose @SerializedName("order") private int mOrder;
    @Expose @SerializedName("page") private Integer mPage;
    @Expose @SerializedName("title") private String mTitle;
    @Expose @SerializedName("update_timestamp") private String mUpdateTimestamp;
    @Expose @SerializedName("description") private String mDescription;
    @Expose @SerializedName("webview") private String mWebView;
    @Expose @SerializedName("mp3_url") private String mMp3Url;

    public XFormArticle() {
    }

    protected XFormArticle(Parcel in) {
        mId = in.readString();
        mCategoryId = in.readString();
        // Pairs with writeTypedList below; a null list is written as a marker and read back as
        // null, which getImages then turns into an empty list.
        mImages = in.createTypedArrayList(XFormTextImage.CREATOR);
        mOrder = in.readInt();
        // page is not parcelled
        mTitle = in.readString();
        mUpdateTimestamp = in.readString();
        mDescription = in.readString();
        mWebView = in.readString();
        mMp3Url = in.readString();
    }

    public static final Creator<XFormArticle> CREATOR = new Creator<XFormArticle>() {
        @Override
        public XFormArticle createFromParcel(Parcel in) {
            return new XFormArticle(in);
        }

        @Override
        public XFormArticle[] newArray(int size) {
            return new XFormArticle[size];
        }
    };

    public String getId() {
        if (mId == null) {
            mId = "";
        }
        return mId;
    }

    /**
     * The category id has no getter here but is still written to and read from parcels.
     */
    public void setCategoryId(String id) {
        mCategoryId = id;
    }

    /**
     * Returns the live list, so callers that add or remove images change this article.
     */
    public List<XFormTextImage> getImages() {
        if (mImages == null) {
            mImages = new ArrayList<XFormTextImage>();
        }
        return mImages;
    }

    public int getOrder() {
        return mOrder;
    }

    public int getPage() {
        if (mPage == null) {
            mPage = -1;
        }
        return mPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        if (mTitle == null) {
            mTitle = "";
        }
        return mTitle;
    }

    public String getDescription() {
        if (mDescription == null) {
            mDescription = "";
        }
        return mDescription;
    }

    public String getWebView() {
        if (mWebView == null) {
            mWebView = "";
        }
        return mWebView;
    }

    public String getMp3Url() {
        if (mMp3Url == null) {
            mMp3Url = "";
        }
        return mMp3Url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mCategoryId);
        dest.writeTypedList(mImages);
        dest.writeInt(mOrder);
        dest.writeString(mTitle);
        dest.writeString(mUpdateTimestamp);
        dest.writeString(mDescription);
        dest.writeString(mWebView);
        dest.writeString(mMp3Url);
    }
}
