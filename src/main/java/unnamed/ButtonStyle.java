/*
 * Button colour and drop-shadow options read from JSON. The colour getters normalise hex text by
 * adding a missing '#' and expanding three-digit shorthand, and they store the result back in the
 * field. Primary and secondary colours fall back to defaults, while the danger colour has none.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class ButtonStyle {

    private static final String DEFAULT_PRIMARY_COLOR = "#339FAF";
    private static final String DEFAULT_SECONDARY_COLOR = "#747474";
    private static final boolean DEFAULT_DROPSHADOW = Boolean.TRUE;

    @SerializedName("primary_color")
    @Expose
    private String mPrimaryColor;

    @SerializedName("secondary_color")
    @Expose
    private String mSecondaryColor;

    @SerializedName("danger_color")
    @Expose
    private String mDangerColor;

    @SerializedName("dropshadow")
    @Expose
    private Boolean mDropShadow;


    /**
     * Repeat calls are harmless: after the first one the value starts with '#' and has length 7,
     * so neither rewrite applies. Text of any other length is returned without validation.
     */
    public String getPrimaryColor() {
        if(AppUtils.isBlank(mPrimaryColor)) {
            mPrimaryColor = DEFAULT_PRIMARY_COLOR;
        }
        if(mPrimaryColor.charAt(0) != '#') {
            mPrimaryColor = "#" + mPrimaryColor;
        }
        // Shorthand expansion doubles each digit, e.g. "#3af" becomes "#33aaff".
        if(mPrimaryColor.length() == 4){
            mPrimaryColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", mPrimaryColor.charAt(1), mPrimaryColor.charAt(2), mPrimaryColor.charAt(3));
        }

        return mPrimaryColor;
    }

    public String getSecondaryColor() {
        if(AppUtils.isBlank(mSecondaryColor)) {
            mSecondaryColor = DEFAULT_SECONDARY_COLOR;
        }
        if(mSecondaryColor.charAt(0) != '#') {
            mSecondaryColor = "#" + mSecondaryColor;
        }
        if(mSecondaryColor.length() == 4){
            mSecondaryColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", mSecondaryColor.charAt(1), mSecondaryColor.charAt(2), mSecondaryColor.charAt(3));
        }
        return mSecondaryColor;
    }

    /**
     * Returns null when no danger colour is configured, so callers must handle null; a set value
     * is normalised like the others, e.g. "f00" becomes "#ff0000".
     */
    public String getDangerColor() {
        String colour = null;
        if(!AppUtils.isBlank(mDangerColor)) {
            if(mDangerColor.charAt(0) != '#') {
                mDangerColor = "#" + mDangerColor;
            }
            if(mDangerColor.length() == 4){
                mDangerColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", mDangerColor.charAt(1), mDangerColor.charAt(2), mDangerColor.charAt(3));
            }
            colour = mDangerColor;
        }
        return colour;
    }

    /**
     * Shadow is on unless the JSON explicitly disables it.
     */
    public boolean getDropShadow() {
        if(mDropShadow == null) {
            mDropShadow = DEFAULT_DROPSHADOW;
        }

        return mDropShadow;
    }
}
