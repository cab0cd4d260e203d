package com.valnomex.whitelabel.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A Drawee that can wrap its content: once an image is set, its aspect ratio is taken from the
 * image, so one side given by the layout fixes the other.
 */
public class WrapContentDraweeView extends SimpleDraweeView {

    private final BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            if (imageInfo != null && imageInfo.getHeight() > 0) {
                setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
            }
        }
    };

    public WrapContentDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        setController(Fresco.newDraweeControllerBuilder()
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(getController())
                .setControllerListener(listener)
                .build());
    }
}
