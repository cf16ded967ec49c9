/*
 * Shows the settings screen: two locally stored toggles and, when an AdMob publisher id is known,
 * an ad-personalization consent control and a clear-user-data action. Every write goes through one
 * editor on the shared "DB" preferences. The consent SDK is queried asynchronously. The consent
 * checkbox and clear button are shown only when the user may be in the EEA and a consent choice is
 * already recorded. Clearing asks for confirmation, then on a worker thread asks the app server to
 * delete this device's data. On an "ok" reply it wipes local preferences except the FCM token,
 * resets consent and restarts the app at SleepMode.
 */
package com.lannerel.pro.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lannerel.pro.R;
import com.lannerel.pro.util.AppUtils;
import com.lannerel.pro.util.HttpClient;
import com.lannerel.pro.util.ConsentDialog;
import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.HashMap;
import java.util.List;

public class Settings extends AppCompatActivity {
    /**
     * Device identity read from preferences; when nothing was stored, the defaults 0 and empty
     * string are what get sent.
     */
    private long deviceNo;
    private String deviceHash;
    private String fcmToken;
    private ConsentInformation consentInformation;
    private Button clearUserDataButton;
    private CheckBox personalizeAdsCheckBox;
    private CheckBox playerFixedCheckBox;
    private CheckBox useExternalStorageCheckBox;
    /**
     * Created once in onCreate; every write made on this screen goes through it.
     */
    private Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences groupDB = getSharedPreferences("DB", Context.MODE_PRIVATE);
        prefsEditor = groupDB.edit();

        setContentView(R.layout.activity_settings);

        AppUtils.setTranslucentStatusBar(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        deviceNo = groupDB.getLong("DeviceNo", 0);
        deviceHash = groupDB.getString("DeviceHash", "");
        fcmToken = groupDB.getString("fcmToken", "");

        // Falls back to the publisher id in resources when SplashScreen has not yet stored one
        // from the server.
        String admobPublisherId = groupDB.getString("AdMobPublisherId", getString(R.string.admob_publisherid));

        // An empty id skips the whole block, so the clear button and consent checkbox keep their
        // layout visibility and get no listeners.
        if(!admobPublisherId.equals("")) {
            // The consent SDK takes an array of publisher ids; only one is passed.
            final String [] admobPublisherIds = {
                    admobPublisherId
            };

            clearUserDataButton = findViewById(R.id.ClearUserData);
            clearUserDataButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs only when the user confirms; null is passed as the listener for the no
                    // button.
                    DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The network request runs on a new thread because Android rejects
                            // network access on the main thread.
                            Runnable runnable = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    HashMap<String, String> postData = new HashMap<>();
                                    postData.put("DeviceNo", String.valueOf(deviceNo));
                                    postData.put("DeviceHash", deviceHash);
                                    postData.put("FcmToken", fcmToken);

                                    HttpClient httpClient = new HttpClient();
                                    // Posts DeviceNo, DeviceHash and FcmToken to cleardata.php
                                    // under the versioned server URL; only the exact reply "ok"
                                    // continues.
                                    String response = httpClient.request(getString(R.string.app_server_ssl) + getString(R.string.app_version) + "/cleardata.php", postData, null, null);

                                    if(response.equals("ok")) {
                                        // commit() is synchronous and returns whether the write
                                        // succeeded, so each step runs only after the previous
                                        // write reached disk.
                                        if(prefsEditor.clear().commit()) {
                                            // The FCM token is written back after the wipe so it
                                            // survives it.
                                            prefsEditor.putString("fcmToken", fcmToken);

                                            if(prefsEditor.commit()) {
                                                if(consentInformation != null) {
                                                    // Resets the stored consent so it no longer reflects
                                                    // the earlier choice.
                                                    consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
                                                }

                                                Intent sleepMode = new Intent(Settings.this, SleepMode.class);
                                                // Clearing the task leaves no screen built on the
                                                // old preferences on the back stack.
                                                sleepMode.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(sleepMode);
                                            }
                                        }
                                    }
                                }
                            };

                            new Thread(runnable).start();
                        }
                    };

                    AppUtils.showDialog(Settings.this, getString(R.string.app_name), getString(R.string.settings_ClearUserData_Message), getString(android.R.string.yes), yesListener, getString(android.R.string.no), null);
                }
            });

            personalizeAdsCheckBox = findViewById(R.id.PersonalizeAds);

            consentInformation = ConsentInformation.getInstance(this);
            // The result arrives asynchronously; until then both controls keep their layout
            // visibility.
            consentInformation.requestConsentInfoUpdate(admobPublisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // The controls are shown only when the SDK says the user may be in the EEA and
                    // a choice is already recorded; otherwise both are hidden.
                    if(consentInformation.isRequestLocationInEeaOrUnknown() && consentStatus != ConsentStatus.UNKNOWN) {
                        switch (consentStatus) {
                            case PERSONALIZED:
                                personalizeAdsCheckBox.setChecked(true);

                                break;
                            case NON_PERSONALIZED:
                                personalizeAdsCheckBox.setChecked(false);

                                break;
                            default:
                                // do nothing
                                break;
                        }

                        clearUserDataButton.setVisibility(View.VISIBLE);

                        personalizeAdsCheckBox.setVisibility(View.VISIBLE);
                        personalizeAdsCheckBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Takes the ad provider list the consent SDK holds after the
                                // update, for the dialog to show.
                                List<AdProvider> adProviderList = ConsentInformation.getInstance(Settings.this).getAdProviders();

                                // The callback sets the box from the consent status that
                                // ConsentDialog leaves behind, so the box follows what was
                                // actually stored.
                                ConsentDialog.show(Settings.this, adProviderList, consentInformation, new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        switch (consentInformation.getConsentStatus()) {
                                            case PERSONALIZED:
                                                personalizeAdsCheckBox.setChecked(true);

                                                break;
                                            case NON_PERSONALIZED:
                                                personalizeAdsCheckBox.setChecked(false);

                                                break;
                                            default:
                                                // do nothing
                                                break;
                                        }

                                        return false;
                                    }
                                });
                            }
                        });
                    } else {
                        clearUserDataButton.setVisibility(View.GONE);

                        personalizeAdsCheckBox.setVisibility(View.GONE);
                    }
                }

                // A failed lookup leaves both controls as the layout defines them.
                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // do nothing
                }
            });
        }

        playerFixedCheckBox = findViewById(R.id.PlayerFixed);
        // The stored state is restored before the listener is attached, so loading it does not
        // save anything or show a toast.
        playerFixedCheckBox.setChecked(groupDB.getBoolean("SENSOR_LANDSCAPE", false));
        playerFixedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Saved under the key SENSOR_LANDSCAPE; apply() writes in the background.
                prefsEditor.putBoolean("SENSOR_LANDSCAPE", playerFixedCheckBox.isChecked());
                prefsEditor.apply();

                Toast.makeText(Settings.this, getString(R.string.settings_save_Successful), Toast.LENGTH_SHORT).show();
            }
        });

        useExternalStorageCheckBox = findViewById(R.id.UseExternalStorage);
        useExternalStorageCheckBox.setChecked(groupDB.getBoolean("UseExternalStorage", false));
        useExternalStorageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each change is saved at once and confirmed with a short toast.
                prefsEditor.putBoolean("UseExternalStorage", useExternalStorageCheckBox.isChecked());
                prefsEditor.apply();

                Toast.makeText(Settings.this, getString(R.string.settings_save_Successful), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up behaves like Back so the slide animation is used.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();

        // Applies the slide-out animation to the finish() just above, so it must come after it.
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }
}
