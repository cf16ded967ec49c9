// Stand-in for Google Mobile Ads' AdSize (the SDK is not served here): only the size the app uses.
package com.google.android.gms.ads;

public final class AdSize {
    /** The smart banner: full width, height by screen. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    public AdSize(int width, int height) {
    }
}
