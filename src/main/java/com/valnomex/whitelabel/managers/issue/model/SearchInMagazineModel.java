/*
 * Holds the two hit lists of a magazine search, filled by Gson from title_matches and
 * text_matches, and moves them through a Parcel between Android components. The getters never
 * return null: a missing list is replaced by an empty one on first read. writeToParcel goes
 * through those getters, so a parcelled copy always carries two lists, possibly empty.
 */
package com.valnomex.whitelabel.managers.issue.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of magazine/searchInMagazine: hits in article titles and hits in the text.
 */
public class SearchInMagazineModel implements Parcelable {

    @Expose @SerializedName("title_matches") private List<SearchInMagazineResult> mTitleMatches;
    @Expose @SerializedName("text_matches") private List<SearchInMagazineResult> mTextMatches;

    public SearchInMagazineModel() {
    }

    /**
     * Reads the lists in the order writeToParcel wrote them, titles first. Changing the order on
     * only one side would swap the two lists.
     */
    protected SearchInMagazineModel(Parcel in) {
        mTitleMatches = in.createTypedArrayList(SearchInMagazineResult.CREATOR);
        mTextMatches = in.createTypedArrayList(SearchInMagazineResult.CREATOR);
    }

    public static final Creator<SearchInMagazineModel> CREATOR = new Creator<SearchInMagazineModel>() {
        @Override
        public SearchInMagazineModel createFromParcel(Parcel in) {
            return new SearchInMagazineModel(in);
        }

        @Override
        public SearchInMagazineModel[] newArray(int size) {
            return new SearchInMagazineModel[size];
        }
    };

    public List<SearchInMagazineResult> getTitleMatches() {
        // The empty list is stored in the field, not just returned, so items a caller adds to it
        // stay on this object.
        return mTitleMatches == null ? (mTitleMatches = new ArrayList<>()) : mTitleMatches;
    }

    public List<SearchInMagazineResult> getTextMatches() {
        return mTextMatches == null ? (mTextMatches = new ArrayList<>()) : mTextMatches;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(getTitleMatches());
        dest.writeTypedList(getTextMatches());
    }
}
