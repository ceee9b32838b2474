/*
 * Computes a power-of-two sample size for decoding a bitmap so that its decoded width and height
 * fit within the requested size, using the static limits (or 2048 when unset) to shrink that
 * request.
 */
package com.mivorio.dev31753.app37828;

import android.graphics.BitmapFactory;

public final class BitmapSizing {
    static int maxWidth;
    static int maxHeight;

    static int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        int maxWidth = BitmapSizing.maxWidth > 0 ? BitmapSizing.maxWidth : 2048;
        int maxHeight = BitmapSizing.maxHeight > 0 ? BitmapSizing.maxHeight : 2048;
        // a configured limit only replaces the requested size when it is below 1024
        if (1024 > maxWidth) {
            reqWidth = maxWidth;
        }
        if (1024 > maxHeight) {
            reqHeight = maxHeight;
        }

        // Keeps doubling until both scaled sides fit; e.g. a 4000x3000 image with request
        // 1000x1000 goes 1, 2, 4 and returns 4, giving 1000x750.
        while(height / inSampleSize > reqHeight || width / inSampleSize > reqWidth) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }
}
