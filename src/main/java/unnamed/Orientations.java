package unnamed;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Orientations {

	@SerializedName("landscape")
	@Expose
	private Boolean mLandscape;

	@SerializedName("portrait")
	@Expose
	private Boolean mPortrait;

	@SerializedName("phone")
	@Expose
	private OrientationSpec mPhone;

	@SerializedName("tablet")
	@Expose
	private OrientationSpec mTablet;

	
	@SerializedName("free_rotate_in_reader")
	@Expose
	private Boolean mFreeRotateinReader;

	public Boolean getFreeRotateInReader() {
		if(this.mFreeRotateinReader == null) {
			this.mFreeRotateinReader = true;
		}
		return this.mFreeRotateinReader;
	}

	public boolean isLandscape(Context context) {
		boolean landscape = false;

		if(AppUtils.isTablet(context)) {
			landscape = getTablet().getLandscape();
		} else {
			landscape = getPhone().getLandscape();
		}

		return landscape;
	}

	/**
	 * Return phone orientation policy, default to global policy if none provided.
	 * 
	 * @return OrientationSpec for phone display
	 */
	public OrientationSpec getPhone() {
		if (mPhone == null) {
			mPhone = new OrientationSpec(mPortrait, mLandscape);
		}
		return mPhone;
	}

	public boolean isPortrait(Context context) {
		boolean portrait = false;

		if(AppUtils.isTablet(context)) {
			portrait = getTablet().getPortrait();
		} else {
			portrait = getPhone().getPortrait();
		}

		return portrait;
	}

	/**
	 * Return tablet orientation policy, default to global policy if none provided
	 * 
	 * @return OrientationSpec for tablet display
	 */
	public OrientationSpec getTablet() {
		if (mTablet == null) {
			mTablet = new OrientationSpec(mPortrait, mLandscape);
		}
		return mTablet;
	}

	
}
