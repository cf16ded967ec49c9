/*
 * Wraps the billing service's AIDL interface. startSetup must bind and report success before
 * queryInventoryAsync or launchPurchaseFlow, because both use the bound service; until then, or
 * after a disconnect or dispose, they report an error result instead. A purchase takes two steps:
 * launchPurchaseFlow records the request code and listener, and the activity's onActivityResult
 * must hand its result to handleActivityResult, which verifies and parses it. dispose unbinds and
 * drops the pending listener.
 */
package com.lannerel.pro.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing through the Play Store's billing service (API 3): binds it, checks support,
 * reads the items owned and buys one. Each purchase counts only when its signature verifies with
 * the app's public key.
 */
public class BillingHelper {
    /**
     * Both calls use version 3 of the billing API, for one-time in-app items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    private final Context context;
    private final String publicKey;
    /**
     * Main-thread handler that carries inventory results back from the worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Only one purchase is pending at a time; a new launch overwrites these two fields.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public BillingHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void startSetup(final SetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    // Same code and message as a failed bind below, so callers see one result for
                    // both.
                    listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
                    return;
                }

                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                    // Any nonzero code from the service is passed through unchanged as the
                    // failure.
                    listener.onSetupFinished(new BillingResult(response, response == 0 ? "Setup successful." : "Billing is not supported."));
                } catch (Exception e) {
                    listener.onSetupFinished(new BillingResult(-1001, "Billing service error."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls then hit a null service, which their try blocks turn into error
                // results.
                service = null;
            }
        };

        Intent bindIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which bindService requires from Android 5
        // on.
        bindIntent.setPackage("com.android.vending");
        if (!context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE)) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            connection = null;
            listener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
        }
    }

    /** Reads the items owned off the main thread and answers on it. */
    public void queryInventoryAsync(final QueryInventoryListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                BillingResult result;

                try {
                    // The null continuation token asks for the first page of owned items.
                    Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
                    int response = owned.getInt("RESPONSE_CODE");
                    result = new BillingResult(response, response == 0 ? "Inventory refreshed." : "Error refreshing inventory.");

                    if (response == 0) {
                        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // The two lists are parallel by index; an item whose signature does not
                        // verify is left out, while the result stays successful.
                        for (int i = 0; i < purchases.size(); i++) {
                            if (verify(purchases.get(i), signatures.get(i))) {
                                inventory.addPurchase(new Purchase(purchases.get(i)));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, such as one from a null service, gives code -1001.
                    result = new BillingResult(-1001, "Error refreshing inventory.");
                }

                final BillingResult finalResult = result;
                // The listener runs on the main thread, whichever branch was taken.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String payload) {
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }

            // Stored only after a usable buy intent, so a refused request does not replace a
            // listener already pending.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // The result returns to the activity's onActivityResult under requestCode, which must
            // forward it to handleActivityResult.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."), null);
        }
    }

    /** Takes the purchase screen's result; false when requestCode is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }

        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before the callback, so a result reaches the listener at most once.
        purchaseListener = null;

        // A missing code counts as 0: a cancelled screen with no code reports -1005, while a
        // nonzero code from the data is reported as it is.
        int response = data == null ? 0 : data.getIntExtra("RESPONSE_CODE", 0);
        if (resultCode != Activity.RESULT_OK || data == null || response != 0) {
            listener.onPurchaseFinished(new BillingResult(response != 0 ? response : -1005, "Purchase not completed."), null);
            return true;
        }

        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // Unverified data is rejected before it is parsed.
        if (!verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            listener.onPurchaseFinished(new BillingResult(-1003, "Signature verification failed."), null);
            return true;
        }

        try {
            listener.onPurchaseFinished(new BillingResult(0, "Success."), new Purchase(purchaseData));
        } catch (Exception e) {
            // Any exception while building the Purchase from the data gives -1002.
            listener.onPurchaseFinished(new BillingResult(-1002, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /** True when the signature is the data's SHA1withRSA signature under the app's public key. */
    private boolean verify(String signedData, String signature) {
        // Missing data, a missing signature or an empty key all count as unverified, with no
        // exception.
        if (publicKey.isEmpty() || signedData == null || signature == null) {
            return false;
        }

        try {
            // The key is the Base64 text of an X.509 encoding and is decoded again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A malformed key or signature also counts as unverified rather than throwing.
            return false;
        }
    }

    public void dispose() {
        if (connection != null) {
            // Unbinds only when a bind succeeded; a second dispose skips this.
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
    }
}
