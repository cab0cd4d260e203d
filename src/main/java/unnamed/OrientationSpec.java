package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrientationSpec {

	@SerializedName("portrait")
	@Expose
	private Boolean mPortrait;

	@SerializedName("landscape")
	@Expose
	private Boolean mLandscape;

	public OrientationSpec(Boolean portrait, Boolean landscape) {
		super();
		this.mPortrait = portrait != null ? portrait : true;
		this.mLandscape = landscape != null ? landscape : true;
	}

	/**
	 * Describes landscape orientation policy
	 * 
	 * @return true if landscape orientation is allowed
	 */
	public boolean getLandscape() {
		if (mLandscape == null) {
			mLandscape = DEFAULT_LANDSCAPE;
		}
		return mLandscape;
	}
	private static final boolean DEFAULT_LANDSCAPE = true;

	/**
	 * Describes portrait orientation policy
	 * 
	 * @return true if portrait orientation is allowed
	 */
	public boolean getPortrait() {
		if (mPortrait == null) {
			mPortrait = DEFAULT_PORTRAIT;
		}
		return mPortrait;
	}
	private static final boolean DEFAULT_PORTRAIT = true;
	
}
