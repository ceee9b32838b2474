/*
 * Delivers a loaded drawable to an ImageView held through a soft reference, applying it only while
 * the view's tag is null or matches the expected tag ignoring case, then clearing the tag.
 */
package com.mivorio.dev31753.app37828;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

public final class ImageTarget implements ImageLoader.Callback {
    private final SoftReference<ImageView> imageView;
    private final String expectedTag;

    public ImageTarget(ImageView imageView, String expectedTag) {
        this.imageView = new SoftReference<>(imageView);
        this.expectedTag = expectedTag;
    }

    @Override
    public final void onImageLoaded(Drawable drawable) {
        ImageView imageView = this.imageView.get();
        if(imageView != null) {
            String tag = (String)imageView.getTag();
            // A differing tag means the view now expects another image, so this result is dropped;
            // clearing the tag afterwards lets any later result through.
            if(tag == null || tag.equalsIgnoreCase(this.expectedTag)) {
                imageView.setImageDrawable(drawable);
                imageView.setTag(null);
            }

        }
    }
}
