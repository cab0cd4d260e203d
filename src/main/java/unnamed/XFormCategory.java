/*
 * Holds one XForm article category as Gson reads it: an id, a name, a sort order, an update
 * timestamp and the ids of its text-mode articles. Categories sort ascending by order through
 * compareTo, while equals and hashCode use all five fields, so two categories with the same order
 * can still differ.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class XFormCategory implements Comparable {
    @Expose
    @SerializedName("id")
    private String mId;

    @Expose
    @SerializedName("name")
    private String mName;

    @Expose
    @SerializedName("order")
    private int mOrder;

    @Expose
    @SerializedName("update_timestamp")
    private String mUpdateTimestamp;

    @Expose
    @SerializedName("textmode_article_ids")
    private ArrayList<String> mTextmodeArticleIds;

    /**
     * Subtracts the orders, so the sign gives the sort direction: order 2 against 5 yields -3, and
     * the first category sorts earlier.
     */
    public int compareOrder(XFormCategory category) {
        return mOrder - category.mOrder;
    }

    public String getId() {
        // A missing id or name is replaced by an empty string and stored, so callers never get
        // null.
        if (mId == null) {
            mId = "";
        }

        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        if (mName == null) {
            mName = "";
        }

        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getOrder() {
        return mOrder;
    }

    public void setOrder(int order) {
        this.mOrder = order;
    }

    public ArrayList<String> getTextmodeArticleIds() {
        // A missing list is replaced by a stored empty list, so items added to the returned list
        // stay in this category.
        if (mTextmodeArticleIds == null) {
            mTextmodeArticleIds = new ArrayList<>();
        }

        return mTextmodeArticleIds;
    }

    @Override
    public int compareTo(Object o) {
        // The raw Comparable casts its argument, so comparing with any other type throws
        // ClassCastException.
        return compareOrder((XFormCategory) o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        XFormCategory that = (XFormCategory) o;

        if (mOrder != that.mOrder) {
            return false;
        }

        // A null field is equal only to a null field in the other category.
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) {
            return false;
        }

        if (mName != null ? !mName.equals(that.mName) : that.mName != null) {
            return false;
        }

        if (mTextmodeArticleIds != null
                ? !mTextmodeArticleIds.equals(that.mTextmodeArticleIds)
                : that.mTextmodeArticleIds != null) {
            return false;
        }

        return mUpdateTimestamp != null
                ? mUpdateTimestamp.equals(that.mUpdateTimestamp)
                : that.mUpdateTimestamp == null;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals in the usual 31-multiplier chain, so equal
        // categories hash alike.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + mOrder;
        result = 31 * result + (mTextmodeArticleIds != null
                ? mTextmodeArticleIds.hashCode() : 0);
        result = 31 * result + (mUpdateTimestamp != null
                ? mUpdateTimestamp.hashCode() : 0);
        return result;
    }
}
