/*
 * Binds a banner row to a Headers item. It loads the image for the device's current orientation
 * into the row's view. It prefetches the other orientation's image to Fresco's disk cache at low
 * priority, so that image is already on disk after a rotation. The header link is stored as the
 * view's tag.
 */
package unnamed;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.valnomex.whitelabel.managers.store.model.Headers;
import com.valnomex.whitelabel.views.WrapContentDraweeView;

public class BannerHolder extends BaseStoreHolder {

	private WrapContentDraweeView bannerImage;

	public BannerHolder(View itemView) {
		super(itemView);
		// The item view itself is the drawee, so the banner layout's root must be a
		// WrapContentDraweeView or this cast throws.
		bannerImage = (WrapContentDraweeView) itemView;
	}

	@Override
	public void bind(Object data, final Activity activity) {
		// Any other data, or a null activity, leaves the view untouched, including any image and
		// tag from an earlier bind.
		if (data instanceof Headers && activity != null) {
			final Headers headers = (Headers) data;
			boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			String portraitUrl = headers.getPortraitImageUrl(activity);
			String landscapeUrl = headers.getLandscapeImageUrl(activity);
			// show the image for the current orientation and prefetch the other one
			if (portrait) {
				if (!TextUtils.isEmpty(portraitUrl)) {
					bannerImage.setImageURI(Uri.parse(portraitUrl));
				}
				if (!TextUtils.isEmpty(landscapeUrl)) {
					Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(landscapeUrl), bannerImage, Priority.LOW);
				}
			} else {
				if (!TextUtils.isEmpty(landscapeUrl)) {
					bannerImage.setImageURI(Uri.parse(landscapeUrl));
				}
				if (!TextUtils.isEmpty(portraitUrl)) {
					Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(portraitUrl), bannerImage, Priority.LOW);
				}
			}
			// The tag is set even when both URLs are empty, so it always holds the link of the
			// header bound last.
			bannerImage.setTag(headers.getLink());
		}
	}
}
