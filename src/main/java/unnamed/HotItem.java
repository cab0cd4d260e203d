/*
 * Describes one positioned item on a page, with its size, position, stacking order, type code and
 * link data, filled from JSON by Gson. Getters of nullable fields hand back a default instead of
 * null, and a nested comparator orders items by stacking order.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Comparator;

public class HotItem implements Serializable {

    /**
     * These are the codes getType returns; a missing type reads as -1, which matches none of them.
     */
    public static final int TYPE_REGULAR_HOT   = 1;
    public static final int TYPE_LINK_HOT      = 2;
    public static final int TYPE_VIDEO_HOT     = 3;

    public static final int TYPE_EXTERNAL_LINK_HOT   = 4;
    public static final int TYPE_INTERNAL_LINK_HOT   = 5;

    public static final int TYPE_EXTERNAL_LINK_HOTPIN   = 6;

    public static final int TYPE_CUSTOM_HOT   = 7;

    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("width")
    private float mWidth;

    @Expose
    @SerializedName("height")
    private float mHeight;

    @Expose
    @SerializedName("x")
    private float mX;

    @Expose
    @SerializedName("y")
    private float mY;

    @Expose
    @SerializedName("z_index")
    private float mZIndex;

    /**
     * Boxed Integer, unlike the float fields, so an absent JSON value stays null until a getter
     * replaces it; a missing page likewise becomes -1.
     */
    @Expose
    @SerializedName("type")
    private Integer mType;

    @Expose
    @SerializedName("page")
    private Integer mPage;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("update_timestamp")
    private String mUpdateTimestamp;

    @Expose
    @SerializedName("link")
    private String mLink;

    @Expose
    @SerializedName("textmode_article_id")
    private String mTextModeArticleId;

    public String getId() {
        // The empty default is stored back into the field, so later reads see "" rather than null;
        // the following getters use the same pattern.
        return (mId == null) ? (mId = "") : mId;
    }

    public String getLink() {
        return (mLink == null) ? (mLink = "") : mLink;
    }

    public int getPage() {
        return (mPage == null) ? (mPage = -1) : mPage;
    }

    public String getTextModeArticleId() {
        return (mTextModeArticleId == null) ? (mTextModeArticleId = "") : mTextModeArticleId;
    }

    public int getType() {
        return (mType == null) ? (mType = -1) : mType;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getZIndex() {
        return mZIndex;
    }

    /**
     * Raw Comparator that sorts by z_index ascending; for example, items with 2.0 and 0.5 sort as
     * 0.5 and then 2.0.
     */
    public static class ZIndexComparator implements Serializable, Comparator {

        public int compareByZIndex(HotItem item1, HotItem item2) {
            return Float.compare(item1.getZIndex(), item2.getZIndex());
        }

        @Override
        public int compare(Object hotItem, Object hotItem2) {
            // Both arguments are cast, so any element that is not a HotItem throws
            // ClassCastException.
            return this.compareByZIndex((HotItem)hotItem, (HotItem)hotItem2);
        }
    }
}
