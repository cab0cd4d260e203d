/*
 * Builds PagerAdapters that show each image of a list as a full-size page. Every page is a drawee
 * view created on demand with the factory's context, loaded from the image's URL and removed again
 * when the pager lets it go. The adapter keeps the list it was given and does not copy it.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.valnomex.whitelabel.managers.issue.model.xform.XFormTextImage;

import java.util.Collections;
import java.util.List;

/**
 * Builds the image pager adapters of the article galleries: one page per article image.
 */
public class GalleryAdapterFactory {
    private final Context context;

    private GalleryAdapterFactory(Context context) {
        this.context = context;
    }

    public static GalleryAdapterFactory create(Context context) {
        return new GalleryAdapterFactory(context);
    }

    /**
     * A null list gives an adapter without pages.
     */
    public PagerAdapter createAdapter(List<XFormTextImage> images) {
        // An empty list stands in for null, so getCount is 0 and no position is ever requested.
        final List<XFormTextImage> pages = images == null ? Collections.<XFormTextImage>emptyList() : images;
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // The page view itself is the key object returned by instantiateItem, so identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                SimpleDraweeView image = new SimpleDraweeView(context);
                // FIT_CENTER shows the whole image scaled to fit inside the page, keeping its
                // aspect ratio.
                image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                image.setImageURI(pages.get(position).getUrl());
                // The view must be added to the container here; the pager does not add it itself.
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same view that instantiateItem added. A later visit builds and loads
                // a new view.
                container.removeView((View) object);
            }
        };
    }
}
