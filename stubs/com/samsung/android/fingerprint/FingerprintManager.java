// Stand-in for the fingerprint client library's manager class: only the image-quality animation
// the identify dialog shows after a failed swipe. Plain placeholder art, two solid frames.
package com.samsung.android.fingerprint;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;

public class FingerprintManager {
    private static final int FRAME_MS = 150;

    public static AnimationDrawable getImageQualityAnimation(int imageQuality, Context context) {
        AnimationDrawable animation = new AnimationDrawable();
        // Red for a swipe that did not match, amber for one the sensor could not read well.
        int color = imageQuality == 0 ? 0xFFD32F2F : 0xFFFFA000;
        animation.addFrame(new ColorDrawable(color), FRAME_MS);
        animation.addFrame(new ColorDrawable(color & 0x80FFFFFF), FRAME_MS);
        animation.setOneShot(true);
        return animation;
    }
}
