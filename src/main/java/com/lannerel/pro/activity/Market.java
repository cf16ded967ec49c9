/*
 * Lets the user buy one remove-ads item through the billing helper and records ownership locally.
 * Setup starts in onCreate, and only after it succeeds is the checkbox wired and an inventory
 * query started. The inventory listener and the purchase listener both call RemoveAds() once the
 * item is known to be owned. RemoveAds() writes the isRemoveAds flag into the shared "DB"
 * preferences, which SplashScreen reads to switch ads off, and restarts the app from SplashScreen.
 * onDestroy disposes the helper and nulls the field, and every callback checks that field first so
 * late results are dropped.
 */
package com.lannerel.pro.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.lannerel.pro.R;
import com.lannerel.pro.util.AppUtils;
import com.lannerel.pro.util.BillingHelper;
import com.lannerel.pro.util.BillingResult;
import com.lannerel.pro.util.Inventory;
import com.lannerel.pro.util.Purchase;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;

public class Market extends AppCompatActivity {
    private SharedPreferences preferences;
    /**
     * Set to null in onDestroy; each billing callback and onActivityResult treats null as disposed
     * and returns early.
     */
    private BillingHelper billingHelper;
    private String removeAdsSku;
    private CheckBox removeAdsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_market);
        AppUtils.setTranslucentStatusBar(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // initialize Billing
        removeAdsSku = getString(R.string.market_item_sku);
        billingHelper = new BillingHelper(this, getString(R.string.market_key));
        // Setup is asynchronous, and the checkbox gets its click listener only on success, so the
        // purchase flow cannot start before billing is ready.
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {

            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isFailure()) {
                    // Oh noes, there was a problem.
                    Toast.makeText(Market.this, result.getMessage(), Toast.LENGTH_LONG).show();

                    finish();
                } else {
                    // The activity may have been destroyed while setup ran, which nulls the
                    // helper.
                    if (billingHelper == null) {
                        finish();
                    } else {
                        removeAdsCheckBox = findViewById(R.id.cb_removeads);
                        removeAdsCheckBox.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // The click has already toggled the box, and toggling it back
                                // makes isChecked() report the state from before the tap.
                                // RemoveAds(null) then treats unchecked as not yet owned. Only
                                // RemoveAds() ticks the box, after ownership is confirmed.
                                removeAdsCheckBox.setChecked(!removeAdsCheckBox.isChecked());

                                RemoveAds(null);
                            }
                        });

                        // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                        billingHelper.queryInventoryAsync(inventoryListener);
                    }
                }
            }
        });
    }

    /**
     * Launches the purchase only while the box is unchecked; a checked box with a live helper does
     * nothing.
     */
    public void RemoveAds(View view) {
        if (billingHelper != null && !removeAdsCheckBox.isChecked()) {
            // start the purchase flow for the remove-ads item
            billingHelper.launchPurchaseFlow(Market.this, removeAdsSku, 10001, purchaseListener, "mypurchasetoken");
        } else if (billingHelper == null) {
            removeAdsCheckBox.setChecked(false);

            Toast.makeText(Market.this, getString(R.string.removeads_Error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase screen's result comes back here, and the helper consumes it when it matches
        // its own request; anything else goes to the superclass. Without this forwarding,
        // purchaseListener would never be called.
        if (billingHelper == null) {
            return;
        }

        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) {
                return;
            }

            // On failure the UI is left as is, and the box stays unchecked so a purchase can still
            // be started.
            if (result.isFailure()) {
                // handle error here
            } else {
                // does the user own the remove-ads item?
                if (inventory.hasPurchase(removeAdsSku)) {
                    Purchase removeAds = inventory.getPurchase(removeAdsSku);

                    if (removeAds != null) {
                        // update ui and app state
                        RemoveAds();
                    }
                }
            }
        }
    };

    BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (billingHelper == null) {
                return;
            }

            if (result.isFailure()) {
                // item already owned
                if (result.getResponse() == 7) {
                    // Treating this response like a success restores ownership locally even when
                    // the isRemoveAds flag is no longer stored.
                    RemoveAds();
                }
            } else {
                // purchase successful
                if (purchase.getSku().equals(removeAdsSku)) {
                    // report the purchase to Crashlytics, then remove ads and update the UI
                    Answers.getInstance().logPurchase(new PurchaseEvent().putItemName("Remove Ads").putItemId(removeAdsSku).putSuccess(true));

                    RemoveAds();
                }
            }
        }
    };

    /**
     * Marks ownership: it ticks the box, stores isRemoveAds, shows a message and relaunches
     * SplashScreen, which then forces the stored ad settings off.
     */
    public void RemoveAds() {
        removeAdsCheckBox.setChecked(true);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isRemoveAds", true);
        // apply() writes to disk in the background, but the in-memory value is visible at once to
        // SplashScreen reading the same preferences.
        editor.apply();

        Toast.makeText(Market.this, getString(R.string.removeads_Message), Toast.LENGTH_LONG).show();

        Intent splashScreen = new Intent(getApplicationContext(), SplashScreen.class);
        // NEW_TASK with CLEAR_TASK discards this activity and everything under it, so the app
        // restarts from a fresh back stack.
        splashScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(splashScreen);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up is handled like Back so the custom slide animation is used; super is still called
        // afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();

        // Must come right after finish() to replace the default exit animation.
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // release the billing helper
        if (billingHelper != null) {
            // Releases the billing connection; nulling the field afterwards is what the listeners
            // test.
            billingHelper.dispose();
            billingHelper = null;
        }
    }
}
