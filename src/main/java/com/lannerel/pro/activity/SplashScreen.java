/*
 * Decides where the app starts. A first-run license dialog must be accepted, and then both runtime
 * permissions must be held, or else PermissionSettings takes over. After that the server's ads.txt
 * JSON is fetched on a worker thread, its ad settings are stored in the "DB" preferences, and an
 * optional update prompt is shown. openNextScreen then opens Main when a media list is stored, or
 * resets the list and opens ChangeServer. The active flag, cleared in onDestroy, stops callbacks
 * that arrive after the activity is gone from showing dialogs or starting screens.
 */
package com.lannerel.pro.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.text.util.Linkify;
import android.widget.TextView;

import com.lannerel.pro.R;
import com.lannerel.pro.util.HttpClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SplashScreen extends Activity {
    /**
     * True from onCreate until onDestroy; it is checked before any UI work in the network
     * callback.
     */
    private boolean active;
    private Editor prefsEditor;
    /**
     * Holds "[]" unless the permitted path loads the stored list; openNextScreen uses it to choose
     * between Main and ChangeServer.
     */
    private String mediaListData;
    private boolean updateRequired;
    private String updateUrl;
    private String updateMessage;
    /**
     * Created on the main thread, so runnables posted to it run there and can touch the UI.
     */
    private Handler handler;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        active = true;

        // Set before any branch so openNextScreen sees an empty list whenever the stored one was
        // not loaded.
        mediaListData = "[]";

        preferences = getSharedPreferences("DB", Context.MODE_PRIVATE);
        prefsEditor = preferences.edit();

        // The acceptance flag's key is a string resource, so a different resource value is a key
        // never stored and brings the license dialog back.
        if(preferences.getBoolean(getString(R.string.license_agreement_LastUpdate), false)) {
            // Both permissions are needed; missing either one sends the user to
            // PermissionSettings, which returns here once both are granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                handler = new Handler();
                mediaListData = preferences.getString("MediaListData", "[]");

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The network request runs off the main thread, and the response is handed
                        // back to the main thread through handler.
                        final String response = new HttpClient().request(getString(R.string.app_server) + getString(R.string.app_version) + "/ads.txt", null, null, null);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Responses of "" or "error" skip parsing and go straight on,
                                // leaving the stored ad settings unchanged.
                                if (!response.equals("") && !response.equals("error")) {
                                    try {
                                        JSONObject adsData = new JSONObject(response);

                                        // A missing key or a wrong type throws, and the catch
                                        // below turns that into going straight on.
                                        updateRequired = adsData.getBoolean("updateStatus");
                                        updateUrl = adsData.getString("updateServer");
                                        updateMessage = adsData.getString("updateMessage");

                                        // With ads removed, the count and the banner and
                                        // interstitial switches are forced off, but publisher and
                                        // unit ids are still stored. For example, AdsCount becomes
                                        // 0 whatever the server sends.
                                        if (preferences.getBoolean("isRemoveAds", false)) {
                                            prefsEditor.putInt("AdsCount", 0);
                                            prefsEditor.putString("AdMobPublisherId", adsData.getString("AdMobPublisherId"));
                                            prefsEditor.putBoolean("AdMobBannerAds", false);
                                            prefsEditor.putString("AdMobBannerAdUnitId", adsData.getString("AdMobBannerAdUnitId"));
                                            prefsEditor.putBoolean("AdMobInterstitialAds", false);
                                            prefsEditor.putString("AdMobInterstitialAdUnitId", adsData.getString("AdMobInterstitialAdUnitId"));
                                        } else {
                                            prefsEditor.putInt("AdsCount", adsData.getInt("AdsCount"));
                                            prefsEditor.putString("AdMobPublisherId", adsData.getString("AdMobPublisherId"));
                                            prefsEditor.putBoolean("AdMobBannerAds", adsData.getBoolean("AdMobBannerAds"));
                                            prefsEditor.putString("AdMobBannerAdUnitId", adsData.getString("AdMobBannerAdUnitId"));
                                            prefsEditor.putBoolean("AdMobInterstitialAds", adsData.getBoolean("AdMobInterstitialAds"));
                                            prefsEditor.putString("AdMobInterstitialAdUnitId", adsData.getString("AdMobInterstitialAdUnitId"));
                                        }

                                        // Saved before active is checked, so the settings are kept
                                        // even if the activity is already gone.
                                        prefsEditor.apply();

                                        if(active) {
                                            // An update prompt holds up progress. Update with a
                                            // URL opens it in a browser and closes this screen,
                                            // while an empty URL proceeds as normal. Not now or
                                            // cancelling closes the screen without opening the
                                            // next one.
                                            if (updateRequired) {
                                                AlertDialog.Builder builder = new Builder(SplashScreen.this);
                                                builder.setTitle(R.string.app_name);
                                                builder.setMessage(updateMessage);
                                                builder.setCancelable(true);
                                                builder.setPositiveButton(getString(R.string.main_Update), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (!updateUrl.equals("")) {
                                                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                                                            launchBrowser.setData(Uri.parse(updateUrl));

                                                            startActivity(launchBrowser);

                                                            finish();
                                                        } else {
                                                            openNextScreen();
                                                        }
                                                    }
                                                });
                                                builder.setNegativeButton(getString(R.string.main_NotNow), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                });
                                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        finish();
                                                    }
                                                });
                                                builder.show();
                                            } else {
                                                openNextScreen();
                                            }
                                        }
                                    } catch (Exception e) {
                                        openNextScreen();
                                    }
                                } else {
                                    openNextScreen();
                                }
                            }
                        });
                    }
                };

                // Started only on the permitted path; everything after the fetch happens in the
                // posted runnable.
                new Thread(runnable).start();
            } else {
                Intent permissionSettings = new Intent(this, PermissionSettings.class);
                startActivity(permissionSettings);

                finish();
            }
        } else {
            // Until the license is accepted nothing else runs.
            showLicenseDialog();
        }
    }

    /**
     * Runs only while active. A stored list other than "[]" opens Main; otherwise the list is
     * reset to "[]", the server URL is set to the app website, and ChangeServer is opened. In both
     * cases this screen then finishes.
     */
    private void openNextScreen() {
        if(active) {
            if(!mediaListData.equals("[]")) {
                Intent main = new Intent(this, Main.class);

                startActivity(main);
            } else {
                prefsEditor.putString("MediaListData", "[]");
                prefsEditor.putString("MediaServerUrl", getString(R.string.app_website));
                prefsEditor.apply();

                Intent changeServer = new Intent(SplashScreen.this, ChangeServer.class);
                startActivity(changeServer);
            }

            finish();
        }
    }

    /**
     * Stores the acceptance flag and starts a new SplashScreen instead of continuing in place, so
     * the permission and network checks run through onCreate with the flag set.
     */
    private void acceptLicense() {
        Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean(getString(R.string.license_agreement_LastUpdate), true);
        prefsEditor.apply();

        Intent splashScreen = new Intent(SplashScreen.this, SplashScreen.class);
        startActivity(splashScreen);

        finish();
    }

    private void showLicenseDialog()
    {
        DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SplashScreen.this.acceptLicense();
            }
        };
        DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SplashScreen.this.finish();
            }
        };

        Builder builder = new Builder(this);
        // Not cancelable, so the dialog can only be left through Continue or Exit.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.license_agreement_Title));
        builder.setView(R.layout.dialog_license_agreement);
        builder.setPositiveButton(getString(R.string.license_agreement_Continue), continueListener);
        builder.setNegativeButton(getString(R.string.license_agreement_Exit), exitListener);

        AlertDialog dialog = builder.create();
        dialog.show();

        // The dialog's views exist only after show(), so the lookup comes after it; if no message
        // view is found, no text or links are set.
        TextView messageTextView = dialog.findViewById(R.id.message);
        if(messageTextView != null) {
            messageTextView.setText(getString(R.string.license_agreement_Message));

            // Each match of the phrase in the message links to its page on the app website.
            addLink(messageTextView, getString(R.string.license_agreement_PrivacyPolicy), getString(R.string.app_website) + "/privacy_policy.html");
            addLink(messageTextView, getString(R.string.license_agreement_TermsOfUse), getString(R.string.app_website) + "/terms_and_conditions.html");
        }
    }

    /**
     * The pattern string is compiled as a regular expression, so characters with regex meaning in
     * the resource text change what matches.
     */
    private void addLink(TextView messageTextView, String pattern, final String url) {
        // every match of the pattern links to the given url
        Linkify.TransformFilter matchFilter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(Matcher match, String matchedText) {
                // The matched text is ignored, so every match points to the same url.
                return url;
            }
        };

        Pattern licenseAgreementPattern = Pattern.compile(pattern);

        // Without a match filter every match becomes a link, and with no scheme given nothing is
        // prefixed, so url must be complete.
        Linkify.addLinks(messageTextView, licenseAgreementPattern, null, null, matchFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared here so pending network callbacks skip their dialogs and screen changes.
        active = false;
    }
}
