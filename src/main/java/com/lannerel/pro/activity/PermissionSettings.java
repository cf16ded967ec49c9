/*
 * Gates the app on two runtime permissions, reading phone state and writing external storage, and
 * hands control back to SplashScreen once both are held. Tapping a checkbox requests its
 * permission. refreshPermissionStatus runs on every onResume, reads the real grant state and locks
 * granted boxes; when both are granted it opens SplashScreen and finishes. A denied request shows
 * an indefinite snackbar that hides the permission list until OK is tapped. The app-settings
 * button appears once the system reports that a rationale should be shown.
 */
package com.lannerel.pro.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;

import com.lannerel.pro.R;
import com.lannerel.pro.util.AppUtils;

public class PermissionSettings extends AppCompatActivity {
    /**
     * Hidden until refreshPermissionStatus finds a rationale due; it opens the system details page
     * for this app so permissions can be granted by hand.
     */
    private Button applicationSettingsButton;
    private CheckBox readPhoneStateCheckBox;
    private CheckBox writeSdCardCheckBox;
    private ScrollView permissionScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissionsettings);

        AppUtils.setTranslucentStatusBar(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }

        applicationSettingsButton = findViewById(R.id.applicationSettings);
        applicationSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the settings screen cannot be opened, the failure is only logged and the tap
                // has no effect.
                try {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The package URI picks this app's details page.
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // Opened as its own task and kept out of history and recents, so leaving it
                    // returns here and onResume re-checks the grants.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        readPhoneStateCheckBox = findViewById(R.id.ReadPhoneState);
        readPhoneStateCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap has toggled the box. While the permission is not granted the box is
                // reset to unchecked, and it is ticked only after onResume reads a grant.
                if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Both checkboxes use request code 1, which onRequestPermissionsResult handles
                    // the same way.
                    ActivityCompat.requestPermissions(PermissionSettings.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);

                    readPhoneStateCheckBox.setChecked(false);
                } else {
                    // Once granted, the box is disabled so it stays checked.
                    readPhoneStateCheckBox.setEnabled(false);
                    readPhoneStateCheckBox.setChecked(true);
                }
            }
        });

        writeSdCardCheckBox = findViewById(R.id.WriteSdCard);
        writeSdCardCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(PermissionSettings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(PermissionSettings.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                    writeSdCardCheckBox.setChecked(false);
                } else {
                    writeSdCardCheckBox.setEnabled(false);
                    writeSdCardCheckBox.setChecked(true);
                }
            }
        });

        permissionScrollView = findViewById(R.id.applicationPermission);

        // Hides the list behind the snackbar from the start, so the message is read before the
        // boxes appear.
        showPermissionSnackbar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs after the permission dialog or the settings screen closes, so grants
        // made there are picked up here.
        refreshPermissionStatus();
    }

    private void refreshPermissionStatus() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            readPhoneStateCheckBox.setChecked(false);
        } else {
            readPhoneStateCheckBox.setEnabled(false);
            readPhoneStateCheckBox.setChecked(true);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            writeSdCardCheckBox.setChecked(false);
        } else {
            writeSdCardCheckBox.setEnabled(false);
            writeSdCardCheckBox.setChecked(true);
        }

        // Both boxes are checked only when both permissions are granted, so this is the exit
        // condition.
        if(readPhoneStateCheckBox.isChecked() && writeSdCardCheckBox.isChecked()) {
            Intent splashScreen = new Intent(this, SplashScreen.class);
            startActivity(splashScreen);

            // Finishing removes this screen from the back stack, so it is not returned to from the
            // splash flow.
            finish();
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This is true after an earlier denial, and the settings button is then offered;
            // nothing here hides it again.
            if(shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                applicationSettingsButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.

        switch (requestCode) {
            case 1:
                // Starts true, so a cancelled request with empty result arrays shows no snackbar.
                boolean permissionGranted = true;

                for (int grantResult : grantResults) {
                    // A single denial is enough to clear the flag.
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        permissionGranted = false;
                    }
                }

                if(!permissionGranted) {
                    showPermissionSnackbar();
                }

                break;
        }
    }

    private void showPermissionSnackbar() {
        // The list stays hidden until OK is tapped, and LENGTH_INDEFINITE keeps the snackbar up
        // until then.
        permissionScrollView.setVisibility(View.GONE);
        Snackbar.make(findViewById(android.R.id.content),  getString(R.string.permissionsettings_Snackbar_Message), Snackbar.LENGTH_INDEFINITE).setAction(getString(android.R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionScrollView.setVisibility(View.VISIBLE);
            }
        }).show();
    }
}
