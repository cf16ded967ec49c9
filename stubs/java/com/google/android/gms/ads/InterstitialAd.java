// Stand-in for Google Mobile Ads' InterstitialAd: an ad "loads" at once and tells its listener;
// showing it counts the show and closes it at once.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    /** How many interstitials were shown in this process. */
    public static int shownCount;

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        if (adListener != null) adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        shownCount++;
        if (adListener != null) adListener.onAdClosed();
    }
}
