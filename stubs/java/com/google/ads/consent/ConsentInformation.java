// Stand-in for Google's consent SDK (not served here). It asks no server: the device counts as in
// the EEA, the providers are one fixed entry, and the status is kept in the app's own preferences
// file "consent", as the SDK keeps it across starts.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.List;

public class ConsentInformation {
    private final SharedPreferences store;

    private ConsentInformation(Context context) {
        store = context.getApplicationContext().getSharedPreferences("consent", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        store.edit().putString("status", consentStatus.name()).commit();
    }

    public List<AdProvider> getAdProviders() {
        return Collections.singletonList(new AdProvider("Google"));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(store.getString("status", ConsentStatus.UNKNOWN.name()));
    }
}
