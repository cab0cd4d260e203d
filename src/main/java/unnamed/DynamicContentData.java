/*
 * Holds one dynamic content entry as Gson reads it from JSON: identity, placement type, target
 * link and url, click callback, page, position and size, and click-through flag. Every field
 * carries @Expose, so it is also read when Gson is set to exclude fields without that annotation.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Dynamic content entry of the old library's IssueData (same keys as DynamicContent).
 */
public class DynamicContentData {

    @Expose @SerializedName("id") private String mId;
    @Expose @SerializedName("name") private String mName;
    @Expose @SerializedName("placement_type") private String mType;
    @Expose @SerializedName("link") private String mLink;
    @Expose @SerializedName("url") private String mUrl;
    @Expose @SerializedName("click_callback") private String mClickCallback;
    /**
     * Integer rather than int, so a missing page stays null instead of becoming 0.
     */
    @Expose @SerializedName("page") private Integer mPage;
    /**
     * The primitive floats stay 0 when their keys are absent.
     */
    @Expose @SerializedName("x") private float mX;
    @Expose @SerializedName("y") private float mY;
    @Expose @SerializedName("width") private float mWidth;
    @Expose @SerializedName("height") private float mHeight;
    /**
     * Boolean rather than boolean, so null means the key was absent.
     */
    @Expose @SerializedName("allow_clickthrough") private Boolean mAllowClickThrough;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public String getLink() {
        return mLink;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getClickCallback() {
        return mClickCallback;
    }

    public Integer getPage() {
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
        return mAllowClickThrough;
    }
}
