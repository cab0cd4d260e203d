/*
 * Holds a page number that Gson serialises under the key "page" and that can also be parsed from a
 * JSON string. A missing or unparsable value reads as page 1.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class PageReference {

    @SerializedName("page")
    @Expose
    private Integer mPage;

    public PageReference() {
    }

    @SuppressWarnings("unused")
    public PageReference(int page) {
        mPage = page;
    }

    public PageReference(String json) {
        try {
            // optInt gives 1 when the key is absent. A JSONException leaves mPage null, and
            // getPage then turns that into 1.
            mPage = new JSONObject(json).optInt("page", 1);
        } catch (JSONException e) {
            Logger.logDebug(e);
        }
    }

    public int getPage() {
        if (mPage == null) {
            mPage = 1;
        }
        return mPage;
    }
}
