// Stand-in for Crashlytics Answers (not served here): logPurchase writes the purchase to the
// device log and sends nothing.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logPurchase(PurchaseEvent purchase) {
        Log.i("Answers", "purchase " + purchase.itemId + " (" + purchase.itemName + ") success " + purchase.success);
    }
}
