/*
 * Carries one image URL of an XForm article. Gson reads it from JSON, and it goes through a Parcel
 * as a single string.
 */
package com.valnomex.whitelabel.managers.issue.model.xform;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One image of an XForm article (Gson model, Parcelable inside XFormArticle).
 */
public class XFormTextImage implements Parcelable {

    @Expose @SerializedName("url") private String mUrl;

    public XFormTextImage() {
    }

    /**
     * Reads the one string that writeToParcel writes. A new field must be added to both methods at
     * the same position.
     */
    protected XFormTextImage(Parcel in) {
        mUrl = in.readString();
    }

    public static final Creator<XFormTextImage> CREATOR = new Creator<XFormTextImage>() {
        @Override
        public XFormTextImage createFromParcel(Parcel in) {
            return new XFormTextImage(in);
        }

        @Override
        public XFormTextImage[] newArray(int size) {
            return new XFormTextImage[size];
        }
    };

    public String getUrl() {
        return mUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString also accepts null, so a missing URL reads back as null.
        dest.writeString(mUrl);
    }
}
