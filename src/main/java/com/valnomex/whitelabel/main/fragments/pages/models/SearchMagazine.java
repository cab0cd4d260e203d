/*
 * Describes a magazine entry from search results, parsed from JSON and passed between components
 * as a Parcelable. It adds an HTML description, a page number and three string maps of image
 * addresses to the base magazine. Parcel writing and reading must keep the same order: base
 * fields, description, page, then the thumb, preview and image maps, each as a count followed by
 * key/value pairs. The URL getters read only the entry under key "1" and return "" when it is
 * absent, and getThumbnailUrl picks between thumb and preview by screen density.
 */
package com.valnomex.whitelabel.main.fragments.pages.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.valnomex.whitelabel.managers.store.model.Magazine;

import java.util.HashMap;
import java.util.Map;

import unnamed.AppUtils;

public class SearchMagazine extends Magazine implements Parcelable {




    @SuppressWarnings("unused")
    @SerializedName("description")
    @Expose
    private String mHTML;

    @SuppressWarnings("unused")
    @SerializedName("page")
    @Expose
    private Integer mPage;

    @SerializedName("thumb_service")
    @Expose
    private Map<String, String> mThumbService;

    @SerializedName("preview_service")
    @Expose
    private Map<String, String> mPreviewService;

    @SerializedName("image_service")
    @Expose
    private Map<String, String> mImageService;


    /**
     * Reads fields in exactly the order writeToParcel writes them; a map is created only if its
     * count is above zero, so a null or empty map comes back as null.
     */
    protected SearchMagazine(Parcel in) {
        super(in);
        mHTML = in.readString();
        mPage = in.readInt();

        int serviceSize = in.readInt();
        String key, value;
        for (int i = 0; i < serviceSize; i++) {
            key = in.readString();
            value = in.readString();
            if (mThumbService == null) {
                mThumbService = new HashMap<>();
            }
            mThumbService.put(key, value);
        }

        serviceSize = in.readInt();
        for (int i = 0; i < serviceSize; i++) {
            key = in.readString();
            value = in.readString();
            if (mPreviewService == null) {
                mPreviewService = new HashMap<>();
            }
            mPreviewService.put(key, value);
        }

        serviceSize = in.readInt();
        for (int i = 0; i < serviceSize; i++) {
            key = in.readString();
            value = in.readString();
            if (mImageService == null) {
                mImageService = new HashMap<>();
            }
            mImageService.put(key, value);
        }
    }

    /**
     * A null map is written as count 0, so the reader sees no entries; each entry then takes two
     * strings, key before value.
     */
    private void writeStringMap(Parcel dest, Map<String, String> map) {
        if (map == null) {
            dest.writeInt(0);
            return;
        }
        else {
            dest.writeInt(map.size());
        }
        for (Map.Entry<String, String> mapEntry : map.entrySet()) {
            dest.writeString(mapEntry.getKey());
            dest.writeString(mapEntry.getValue());
        }
    }

    public String getHTML() {
        return mHTML == null ? "" : mHTML;
    }

    @Override
    public String getThumbnailUrl(Context context) {
        String smallPath = getThumbUrl();
        String bigPath = getPreviewUrl();

        String selectedPath = "";
        if (AppUtils.isLowDensity(context)) {
            selectedPath = TextUtils.isEmpty(smallPath) ? bigPath : smallPath;
        }
        else {
            selectedPath = TextUtils.isEmpty(bigPath) ? smallPath : bigPath;
        }
        return selectedPath;
    }

    /**
     * A missing page counts as 1; writeToParcel uses this getter, so a null page is read back as
     * 1.
     */
    public int getPage() {
        return mPage == null ? 1 : mPage;
    }

    public String getThumbUrl() {
        return mThumbService != null && mThumbService.containsKey("1") ? mThumbService.get("1") : "";
    }

    public String getPreviewUrl() {
        return mPreviewService != null && mPreviewService.containsKey("1") ? mPreviewService.get("1") : "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchMagazine> CREATOR = new Creator<SearchMagazine>() {
        @Override
        public SearchMagazine createFromParcel(Parcel source) {
            return new SearchMagazine(source);
        }

        @Override
        public SearchMagazine[] newArray(int size) {
            return new SearchMagazine[size];
        }
    };

    @Override
    public String getImageUrl() {
        return mImageService != null && mImageService.containsKey("1") ? mImageService.get("1") : "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mHTML);
        // Writes getPage() rather than mPage because writeInt needs a primitive and mPage may be
        // null.
        dest.writeInt(getPage());
        writeStringMap(dest, mThumbService);
        writeStringMap(dest, mPreviewService);
        writeStringMap(dest, mImageService);
    }
}
