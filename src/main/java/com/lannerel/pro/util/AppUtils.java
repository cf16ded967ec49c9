/*
 * Static helpers for the UI and the system: status bar translucency, network and running-service
 * checks, a storage key derived from a server URL, and a two-button dialog.
 */
package com.lannerel.pro.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AppUtils {

    public static void setTranslucentStatusBar(boolean translucent, Window window) {
        if (translucent) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and having no active network both count as offline.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service; the match compares the full class name
        // only, not the package that owns it.
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The name under which a server's favourites are kept, as a file name and as a pref key: the
     * MD5 of the server URL in hex, behind a prefix that no other pref key has.
     */
    public static String toStorageKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));

            // BigInteger with signum 1 reads the 16 bytes as a positive number, and %032x pads
            // with zeros, so a digest whose first byte is 0x0a still yields 32 hex digits rather
            // than 31.
            return "Favorites_" + String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // A missing MD5 implementation is turned into an unchecked exception, so callers need
            // no try block.
            throw new IllegalStateException(e);
        }
    }

    public static void showDialog(Context context, String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener, String negativeText, DialogInterface.OnClickListener negativeListener) {
        // Either listener may be null, in which case tapping that button just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
    }
}
