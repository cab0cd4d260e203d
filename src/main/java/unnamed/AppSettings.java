/*
 * Holds the app configuration that Gson fills from JSON keys, with getters that stand in defaults
 * for anything the JSON left out. Most getters write their fallback back into the field on first
 * read, so the object changes as it is read. Nested ButtonStyle and Orientations objects and the
 * user-button list are created on demand, so those getters do not return null. A few string
 * getters go the other way and turn blank or literal "null" text into null, so callers test for
 * one missing case only.
 */
package unnamed;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppSettings {

    /**
     * Fallbacks used by the getters when the matching JSON key was absent and the boxed field is
     * still null.
     */
    private static final String DEFAULT_APP_NAME = "Unknown";
    private static final boolean DEFAULT_FORCE_LOGOUT = false;
	private static final String DEFAULT_LOGGED_IN_BUTTON_COLOR="#ffffff";
    private static final boolean DEFAULT_HIDE_LOGIN_BUTTON = false;
    public static final String DEFAULT_FEEDBACK_ADDRESS = "mailto:support@feedback.example";
    public final static float DEFAULT_MAX_ZOOM = 3f;
    private static final boolean DEFAULT_SHOW_ALTERNATE_HUD_TOGGLE = false;
    private static final int DEFAULT_ROWS_PER_STORE_CATEGORY=1;
    private static final boolean DEFAULT_SHOW_CREATE_ACCOUNT_ON_PRODUCT_UNLOCK=true;
    private static final boolean DEFAULT_SWIPE_BETWEEN_TEXTMODE_ARTICLES=true;
    private static final boolean DEFAULT_READER_SCROLL_PREVIEW=true;
    public static final boolean DEFAULT_FORCE_PDF_RENDERING=false;
    private static final boolean DEFAULT_SHOW_HUD_ON_START=true;
    private static final boolean DEFAULT_CAPITAL_LETTERS_SUBSCRIPTION_BUTTONS_LABEL=false;
    private static final boolean DEFAULT_HIDE_READER_XFORM_TOGGLE=false;
    private static final boolean DEFAULT_HIDE_PURCHASE_BUTTONS=false;

    @SerializedName("app_name")
    @Expose
    private String mAppName;

    @SerializedName("feedback_button_label")
    @Expose
    private String mFeedbackButtonLabel;

    @SerializedName("feedback_address")
    @Expose
    private String mFeedbackAddress;

	@SerializedName("remove_magazine_popup_label")
	@Expose
	private String mRemoveMagazinePopupLabel;

	@SerializedName("remove_magazine_popup_text")
	@Expose
	private String mRemoveMagazinePopupText;

	@SerializedName("remove_magazine_button_label")
	@Expose
	private String mRemoveMagazineButtonLabel;

    @SerializedName("button_styling")
    @Expose
    private ButtonStyle mButtonStyling;

    /**
     * Boxed types let a missing key (null) be told apart from an explicit false or zero; the
     * getters resolve null to the DEFAULT_ constants above.
     */
    @SerializedName("show_alternate_hud_toggle")
    @Expose
    private Boolean mShowAlternateHudToggle;

    @SerializedName("google_analytics_tracking_id")
    @Expose
    private String mGoogleAnalyticsTrackingId;

	@SerializedName("global_google_analytics_tracking_id")
	@Expose
	private String mGlobalGoogleAnalyticsTrackingId;

    /**
     * Starts as an empty list, but an explicit JSON null overwrites it with null, which
     * getUserButtons repairs.
     */
    @SerializedName("user_buttons")
    @Expose
    private List<UserButton> mUserButtons = new ArrayList<UserButton>();

    @SerializedName("orientations")
    @Expose
    private Orientations mOrientations;

    @SerializedName("hide_login_button")
    @Expose
    private Boolean mHideLoginButton;

    @SerializedName("hide_purchase_buttons")
    @Expose
    private Boolean mHidePurchaseButtons;

    @SerializedName("hide_reader_xform_toggle")
    @Expose
    private Boolean mHideReaderXformToggle;

    @SerializedName("swipe_between_textmode_articles")
    @Expose
    private Boolean mSwipeBetweenTextmodeArticles;

    @SerializedName("reader_scroll_preview")
    @Expose
    private Boolean mReaderScrollPreview;

    @SerializedName("rows_per_store_category")
    @Expose
    private Integer mRowsPerStoreCategory;

    @SerializedName("show_create_account_on_product_unlock")
    @Expose
    private Boolean mShowCreateAccountOnProductUnlock;

    @SerializedName("max_zoom")
    @Expose
    private Float mMaxZoom;

    @SerializedName("force_logout_message")
    @Expose
    private String mForceLogoutMessage;

    @SerializedName("force_logout")
    @Expose
    private Boolean mForceLogout;

    @SerializedName("android_redirect_to_url")
    @Expose
    private String mAndroidRedirectToUrl;

    /**
     * Raw colour text from the server; it may lack the leading '#' or use three-digit shorthand,
     * both handled in getLoggedInButtonColor.
     */
    @SerializedName("logged_in_button_color")
    @Expose
    private String mLoggedInButtonColor;

    @SerializedName("show_hud_on_start")
    @Expose
    private Boolean mShowHudOnStart;

    @SerializedName("capital_letters_subscription_buttons_label")
    @Expose
    private Boolean mCapitalLettersSubscriptionButtonsLabel;

    public String getFeedbackButtonLabel() {
        return mFeedbackButtonLabel;
    }

    /**
     * SettingsManager clears this to null after acting on a redirect so the same object does not
     * redirect again.
     */
    public void setAndroidRedirectToUrl(String url) {
        mAndroidRedirectToUrl = url;
    }

    /**
     * SettingsManager resets this to false after performing a forced logout so later reads of the
     * same object do not repeat it.
     */
    public void setForceLogout(boolean forceLogout) {
        mForceLogout = forceLogout;
    }

    /**
     * Blank text, as judged by AppUtils.isBlank, is replaced by the default and stored, so later
     * calls skip the check.
     */
    public String getFeedbackAddress() {
        if(AppUtils.isBlank(this.mFeedbackAddress)) {
            this.mFeedbackAddress = DEFAULT_FEEDBACK_ADDRESS;
        }
        return this.mFeedbackAddress;
    }

	public String getRemoveMagazinePopupLabel() {
		return mRemoveMagazinePopupLabel;
	}

	public String getRemoveMagazinePopupText() {
		return mRemoveMagazinePopupText;
	}

	public String getRemoveMagazineButtonLabel() {
		return mRemoveMagazineButtonLabel;
	}

    /**
     * @return The global Google Analytics tracking ID, or null if blank
     */
    public String getGlobalGoogleAnalyticsTrackingId() {
        // Blank IDs are stored as null, so callers only need a null check before using the ID.
        if(AppUtils.isBlank(mGlobalGoogleAnalyticsTrackingId)) {
            mGlobalGoogleAnalyticsTrackingId = null;
        }
        return mGlobalGoogleAnalyticsTrackingId;
    }

    /**
     * @return A Google Analytics ID to track user specific stats for this App
     */
    public String getGoogleAnalyticsTrackingId() {
        if(AppUtils.isBlank(mGoogleAnalyticsTrackingId)) {
            mGoogleAnalyticsTrackingId = null;
        }
        return mGoogleAnalyticsTrackingId;
    }

    /**
     * @return The button styling, created with defaults if missing
     */
    public ButtonStyle getButtonStyling() {
        // The fresh ButtonStyle has every field null, and its own getters then supply the default
        // colours and shadow.
        if(this.mButtonStyling == null) {
            this.mButtonStyling = new ButtonStyle();
        }
        return mButtonStyling;
    }

    /**
     * @return A boolean value to allow you to hide Username + Password Login Button
     */
    public boolean getHideLoginButton(){
        if(this.mHideLoginButton == null){
            this.mHideLoginButton = DEFAULT_HIDE_LOGIN_BUTTON;
        }
        return mHideLoginButton;
    }

    /**
     * @return A boolean value to allow you to hide Purchase Dialogs UI.
     */
    public boolean getHidePurchaseButtons() {
        if(this.mHidePurchaseButtons == null) {
            this.mHidePurchaseButtons = DEFAULT_HIDE_PURCHASE_BUTTONS;
        }
        return mHidePurchaseButtons;
    }

    public boolean getHideReaderXformToggle(){
        if(this.mHideReaderXformToggle == null){
            this.mHideReaderXformToggle = DEFAULT_HIDE_READER_XFORM_TOGGLE;
        }
        return mHideReaderXformToggle;
    }

    public Orientations getOrientations() {
        // An empty Orientations builds phone and tablet specs from its null global flags, and
        // OrientationSpec turns null into true, so both orientations end up allowed.
        if(this.mOrientations == null) {
            this.mOrientations = new Orientations();
        }
        return mOrientations;
    }

    public boolean getReaderScrollPreview(){
        if(mReaderScrollPreview == null){
            mReaderScrollPreview = DEFAULT_READER_SCROLL_PREVIEW;
        }
        return mReaderScrollPreview;
    }

    /**
     * Defaults to 1 when absent; no range check is made, so a zero or negative value from JSON is
     * returned as is.
     */
    public int getRowsPerStoreCategory(){
        if(mRowsPerStoreCategory == null){
            mRowsPerStoreCategory = DEFAULT_ROWS_PER_STORE_CATEGORY;
        }
        return mRowsPerStoreCategory;
    }

    public boolean getShowAlternateHudToggle(){
        if(mShowAlternateHudToggle == null){
            mShowAlternateHudToggle = DEFAULT_SHOW_ALTERNATE_HUD_TOGGLE;
        }
        return mShowAlternateHudToggle;
    }

    public boolean getShowCreateAccountOnProductUnlock(){
        if(mShowCreateAccountOnProductUnlock == null){
            mShowCreateAccountOnProductUnlock = DEFAULT_SHOW_CREATE_ACCOUNT_ON_PRODUCT_UNLOCK;
        }
        return mShowCreateAccountOnProductUnlock;
    }

    public boolean getSwipeBetweenTextmodeArticles(){
        if(mSwipeBetweenTextmodeArticles == null){
            mSwipeBetweenTextmodeArticles = DEFAULT_SWIPE_BETWEEN_TEXTMODE_ARTICLES;
        }
        return mSwipeBetweenTextmodeArticles;
    }

    /**
     * Returns the live list held by this object, so changes a caller makes to it show up in these
     * settings.
     */
    public List<UserButton> getUserButtons() {
        if(mUserButtons == null) {
            mUserButtons = new ArrayList<UserButton>();
        }
        return mUserButtons;
    }

    public boolean getShowHudOnStart(){
        if(mShowHudOnStart == null){
            mShowHudOnStart = DEFAULT_SHOW_HUD_ON_START;
        }
        return mShowHudOnStart;
    }

    /**
     * Defaults to 3 when the key was missing.
     */
    public float getMaxZoom(){
        if(this.mMaxZoom == null){
            this.mMaxZoom = DEFAULT_MAX_ZOOM;
        }
        return this.mMaxZoom;
    }

    public boolean getForceLogout(){
        if(this.mForceLogout == null){
            this.mForceLogout = DEFAULT_FORCE_LOGOUT;
        }
        return this.mForceLogout;
    }

    public String getAndroidRedirectToUrl() {
        return mAndroidRedirectToUrl;
    }

    public String getForceLogoutMessage() {
        // An empty string or the word "null" in any letter case counts as no message, so "NULL"
        // becomes null here.
        if(mForceLogoutMessage != null && (mForceLogoutMessage.length() == 0 || mForceLogoutMessage.toLowerCase().equals("null"))){
            mForceLogoutMessage = null;
        }
        return mForceLogoutMessage;
    }

	/**
	 * Returns a packed colour int from Color.parseColor, after turning the stored text into a full
	 * "#rrggbb" form. Only an exact lowercase "null" is treated as missing here, unlike the
	 * case-insensitive check in getForceLogoutMessage.
	 */
	public int getLoggedInButtonColor() {
		if(TextUtils.isEmpty(mLoggedInButtonColor) || mLoggedInButtonColor.equals("null")) {
			mLoggedInButtonColor = DEFAULT_LOGGED_IN_BUTTON_COLOR;
		}
		// Adds the missing '#', e.g. "fff" becomes "#fff".
		if(mLoggedInButtonColor.charAt(0) != '#') {
			mLoggedInButtonColor = "#" + mLoggedInButtonColor;
		}
		// Length 4 means "#" plus three shorthand digits; the pattern repeats each digit, so
		// "#1a3" becomes "#11aa33".
		if(mLoggedInButtonColor.length() == 4){
			mLoggedInButtonColor = String.format(Locale.UK, "#%1$s%1$s%2$s%2$s%3$s%3$s", mLoggedInButtonColor.charAt(1), mLoggedInButtonColor.charAt(2), mLoggedInButtonColor.charAt(3));
		}
		// Color.parseColor throws IllegalArgumentException for text it cannot parse, such as "#12"
		// or "#zzzzzz", and nothing here catches it.
		return Color.parseColor(mLoggedInButtonColor);
	}
}
