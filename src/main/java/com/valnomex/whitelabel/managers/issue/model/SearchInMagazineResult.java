/*
 * One search hit, filled by Gson and carried through a Parcel inside SearchInMagazineModel. The
 * page stays the text the server sent and is not turned into a number here. The article ID and
 * title matter when the hit is an article.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One hit of magazine/searchInMagazine: a page (1-based, as text) or an article on it.
 */
public class SearchInMagazineResult implements Parcelable {

    @Expose @SerializedName("page") private String mPage;
    /**
     * Stays false when the reply has no is_article key, since Gson leaves the primitive at its
     * default.
     */
    @Expose @SerializedName("is_article") private boolean mIsArticle;
    @Expose @SerializedName("article_id") private String mArticleId;
    @Expose @SerializedName("title") private String mTitle;

    public SearchInMagazineResult() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: page, article flag,
     * article ID, title. Adding a field means changing both methods in the same position.
     */
    protected SearchInMagazineResult(Parcel in) {
        mPage = in.readString();
        // The boolean travels as an int: writeToParcel writes 1 for true and 0 for false, and only
        // 1 reads back as true.
        mIsArticle = in.readInt() == 1;
        mArticleId = in.readString();
        mTitle = in.readString();
    }

    public static final Creator<SearchInMagazineResult> CREATOR = new Creator<SearchInMagazineResult>() {
        @Override
        public SearchInMagazineResult createFromParcel(Parcel in) {
            return new SearchInMagazineResult(in);
        }

        @Override
        public SearchInMagazineResult[] newArray(int size) {
            return new SearchInMagazineResult[size];
        }
    };

    public String getPage() {
        return mPage;
    }

    public boolean isArticle() {
        return mIsArticle;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPage);
        dest.writeInt(mIsArticle ? 1 : 0);
        dest.writeString(mArticleId);
        dest.writeString(mTitle);
    }
}
