/*
 * Holds one placement of dynamic content on a page: ids, type, links, callback, page number,
 * position and size, and a click-through flag. It is filled from JSON through Gson, copied from a
 * DynamicContentData, or rebuilt from a Parcel. The string getters replace null with "", a null
 * page with -1 and a null flag with false, and store the default back into the field. Parcelling
 * writes and reads the fields in one fixed order, so the constructor and writeToParcel must change
 * together.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import unnamed.DynamicContentData;

public class DynamicContent implements Parcelable {

    public static final String START_PAGE = "startpage";
    public static final String FULL_PAGE = "fullpage";

    @Expose @SerializedName("id") private String mId;
    @Expose @SerializedName("name") private String mName;
    @Expose @SerializedName("placement_type") private String mType;
    @Expose @SerializedName("link") private String mLink;
    @Expose @SerializedName("url") private String mUrl;
    @Expose @SerializedName("click_callback") private String mClickCallback;
    /**
     * Page and flag are boxed, so a missing JSON key leaves null, which the getters then turn into
     * -1 and false.
     */
    @Expose @SerializedName("page") private Integer mPage;
    @Expose @SerializedName("x") private float mX;
    @Expose @SerializedName("y") private float mY;
    @Expose @SerializedName("width") private float mWidth;
    @Expose @SerializedName("height") private float mHeight;
    @Expose @SerializedName("allow_clickthrough") private Boolean mAllowClickThrough;

    public DynamicContent() {
    }

    /**
     * Reads in the exact order writeToParcel writes; page and flag were written as ints, and the
     * flag comes back true only for 1.
     */
    protected DynamicContent(Parcel in) {
        mId = in.readString();
        mName = in.readString();
        mType = in.readString();
        mLink = in.readString();
        mUrl = in.readString();
        mClickCallback = in.readString();
        mPage = in.readInt();
        mX = in.readFloat();
        mY = in.readFloat();
        mWidth = in.readFloat();
        mHeight = in.readFloat();
        mAllowClickThrough = in.readInt() == 1;
    }

    /**
     * Copies field by field; a null page or flag from the source stays null until its getter
     * supplies the default.
     */
    public DynamicContent(DynamicContentData content) {
        mX = content.getX();
        mY = content.getY();
        mWidth = content.getWidth();
        mHeight = content.getHeight();
        mId = content.getId();
        mName = content.getName();
        mType = content.getType();
        mUrl = content.getUrl();
        mLink = content.getLink();
        mClickCallback = content.getClickCallback();
        mAllowClickThrough = content.getAllowClickThrough();
        mPage = content.getPage();
    }

    /**
     * Lets Android recreate the object from a Parcel by calling the protected constructor.
     */
    public static final Creator<DynamicContent> CREATOR = new Creator<DynamicContent>() {
        @Override
        public DynamicContent createFromParcel(Parcel in) {
            return new DynamicContent(in);
        }

        @Override
        public DynamicContent[] newArray(int size) {
            return new DynamicContent[size];
        }
    };

    public String getName() {
        if (mName == null) {
            mName = "";
        }
        return mName;
    }

    public String getType() {
        if (mType == null) {
            mType = "";
        }
        return mType;
    }

    public String getLink() {
        if (mLink == null) {
            mLink = "";
        }
        return mLink;
    }

    public String getUrl() {
        if (mUrl == null) {
            mUrl = "";
        }
        return mUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getClickCallback() {
        if (mClickCallback == null) {
            mClickCallback = "";
        }
        return mClickCallback;
    }

    public int getPage() {
        if (mPage == null) {
            mPage = -1;
        }
        return mPage;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public Boolean getAllowClickThrough() {
        if (mAllowClickThrough == null) {
            mAllowClickThrough = false;
        }
        return mAllowClickThrough;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mType);
        dest.writeString(mLink);
        dest.writeString(mUrl);
        dest.writeString(mClickCallback);
        // Uses the getters rather than the fields, so a null page is written as -1 and a null flag
        // as 0; unboxing a null Integer for writeInt would throw.
        dest.writeInt(getPage());
        dest.writeFloat(mX);
        dest.writeFloat(mY);
        dest.writeFloat(mWidth);
        dest.writeFloat(mHeight);
        dest.writeInt(getAllowClickThrough() ? 1 : 0);
    }
}
