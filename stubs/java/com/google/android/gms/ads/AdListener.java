// Stand-in for Google Mobile Ads' AdListener: a() is "loaded", b() is "closed".
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }

    public void b() {
    }
}
