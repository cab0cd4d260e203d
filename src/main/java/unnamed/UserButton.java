/*
 * One configurable button from the settings' user_buttons list. Its getters replace missing
 * values: label and url become empty strings, the simple-browser and no-pre-cache flags become
 * false, and zoom controls become true.
 */
package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserButton {
	
	@SerializedName("label")
	@Expose
    private String mLabel;
    
	@SerializedName("url")
	@Expose
    private String mUrl;
    
    @SerializedName("zoom_controls_enabled")
	@Expose
    private Boolean mZoomControlsEnabled;
    
    @SerializedName("reload_data_after_close")
	@Expose
    private Boolean mReloadDataAfterUse;

    @SerializedName("use_simple_browser")
    @Expose
    private Boolean mUseSimpleBrowser;
    
    @SerializedName("do_not_pre_cache")
	@Expose
    private Boolean mDoNotPreCache;

    @SerializedName("back_button_label")
    @Expose
    private String mBackButtonLabel;

    
    /**
     * A missing label becomes "" so callers need no null check; an empty label from the JSON stays
     * empty as well.
     */
    public String getLabel() {
    	if(this.mLabel == null) {
    		this.mLabel = "";
    	}
        return mLabel;
    }
    
    public String getUrl() {
    	if(this.mUrl == null) {
    		this.mUrl = "";
    	}
		return mUrl;
    }

    public boolean getUseSimpleBrowser() {
    	if(this.mUseSimpleBrowser == null) {
    		this.mUseSimpleBrowser = false; 
    	}
    	return mUseSimpleBrowser;
    }
    
    public boolean getDoNotPreCache() {
    	if(this.mDoNotPreCache == null) {
    		this.mDoNotPreCache = false; 
    	}
		return mDoNotPreCache;
    }

	/**
	 * Unlike the other flags, zoom controls default to enabled when the key is absent.
	 */
	public boolean getZoomControlsEnabled() {
    	if(this.mZoomControlsEnabled == null) {
    		this.mZoomControlsEnabled = true; 
    	}
		return mZoomControlsEnabled;
    }
}
