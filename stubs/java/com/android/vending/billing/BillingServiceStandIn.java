// Stand-in for the Play Store's billing service. It answers unpaid: billing is supported, nothing
// is owned, and a purchase does not go through (the user cancelled, response 1). Only a test's
// own call to setBuyResponse changes that, for example to 7, "item already owned"; with 0 it
// hands back a buy intent, whose result the test then gives the app itself.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private int buyResponse = 1;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void setBuyResponse(int buyResponse) {
        this.buyResponse = buyResponse;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", buyResponse);
        if (buyResponse == 0) {
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }
}
