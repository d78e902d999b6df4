// Stand-in for Google Mobile Ads: a banner size, the requested width in dp and the standard banner
// height of 50 dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int width;

    private AdSize(int width) {
        this.width = width;
    }

    /**
     * The height is fixed at 50 dp for any width, while the real adaptive size derives the height
     * from the width and the screen.
     */
    public int getHeight() {
        return 50;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width);
    }
}
