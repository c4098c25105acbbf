// Stand-in for the ads SDK's AdSize: an ad service is not rebuilt here.
package com.google.ads;

/**
 * Size of an ad in dp.
 */
public final class AdSize {
    /** 320 x 50 dp; the banner spans the width, so only its height is kept. */
    public static final AdSize BANNER = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
