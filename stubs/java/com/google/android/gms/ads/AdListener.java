// Stand-in for Google Mobile Ads' AdListener: told when an ad loaded, failed to load or closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
