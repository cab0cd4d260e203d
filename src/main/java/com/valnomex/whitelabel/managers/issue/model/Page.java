package com.valnomex.whitelabel.managers.issue.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One page of an issue. In download pages the three file fields hold remote URLs (saved as JSON),
 * in storage pages they hold local file paths. Serializable so it can go into fragment arguments.
 */
public class Page implements Serializable {

    @Expose @SerializedName("number") private int mNumber;
    @Expose @SerializedName("thumbnail") private String mThumbnail;
    @Expose @SerializedName("overlay") private String mOverlay;
    @Expose @SerializedName("pdf") private String mPdf;

    public Page() {
    }

    /**
     * @param number 1-based page number
     */
    public void setNumber(int number) {
        mNumber = number;
    }

    /**
     * The 1-based page number: the value the reader hands to download prioritising.
     */
    public int getNumber() {
        return mNumber;
    }

    /**
     * Identifies the page image in bitmap load keys.
     */
    public String getId() {
        return mOverlay == null ? String.valueOf(mNumber) : mOverlay;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(String thumbnail) {
        mThumbnail = thumbnail;
    }

    public String getOverlay() {
        return mOverlay;
    }

    public void setOverlay(String overlay) {
        mOverlay = overlay;
    }

    public String getPdf() {
        return mPdf;
    }

    public void setPdf(String pdf) {
        mPdf = pdf;
    }

    /**
     * The full page image (the overlay file), drawn under the PDF tiles.
     */
    public String getImagePath() {
        return mOverlay;
    }

    /**
     * The small preview image (the thumbnail file).
     */
    public String getFilePath() {
        return mThumbnail;
    }
}
