/*
 * Shows a dialog that lists the ad providers by name and offers personalised or non-personalised
 * ads. Either button stores the matching ConsentStatus and then calls the caller's callback with
 * an empty Message. buildAdRequest later reads that stored status, so requests built after the
 * answer carry the non-personalised extra.
 */
package com.lannerel.pro.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.lannerel.pro.R;

import java.util.ArrayList;
import java.util.List;

/** Asks for personalised or non-personalised ads and builds ad requests by the answer. */
public class ConsentDialog {

    /** Stores the answer in consentInformation, then calls callback. */
    public static void show(Activity activity, List<AdProvider> providers, final ConsentInformation consentInformation, final Handler.Callback callback) {
        // The names are joined with ", " into the consent message, so an empty providers list
        // leaves that part of the text empty.
        List<String> providerNames = new ArrayList<>();
        for (AdProvider provider : providers) {
            providerNames.add(provider.getName());
        }

        // One listener serves both buttons and tells them apart by which; any value other than
        // BUTTON_POSITIVE counts as non-personalised.
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                consentInformation.setConsentStatus(which == DialogInterface.BUTTON_POSITIVE ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
                callback.handleMessage(new Message());
            }
        };

        // setCancelable(false) stops back or an outside tap from dismissing the dialog, so the
        // callback runs only after a button press.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.consent_Message, android.text.TextUtils.join(", ", providerNames)))
                .setCancelable(false)
                .setPositiveButton(R.string.consent_Personalized, answer)
                .setNegativeButton(R.string.consent_NonPersonalized, answer)
                .show();
    }

    /** An ad request, non-personalised ("npa" 1) when that is the stored answer. */
    public static AdRequest buildAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();

        // Any other status, including one never set, yields a plain request with no extras bundle.
        if (ConsentInformation.getInstance(context).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }
}
