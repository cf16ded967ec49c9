// Stand-in for Crashlytics Answers: c() is getInstance, a(v) logs a purchase to the device log.
package com.crashlytics.android.a;

import android.util.Log;

public class b {
    private static final b instance = new b();

    public static b c() {
        return instance;
    }

    public void a(v purchase) {
        Log.i("Answers", "purchase " + purchase.itemId + " (" + purchase.itemName + ") success " + purchase.success);
    }
}
