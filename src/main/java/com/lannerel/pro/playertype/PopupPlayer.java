/*
 * Service that plays a stream in a small VideoView window that floats over other apps in the top
 * corner of the screen. Each start checks the overlay permission, removes any earlier window and
 * adds a new one. onDestroy removes the window too, and because both paths go through
 * removeWindow, only one popup exists at a time.
 */
package com.lannerel.pro.playertype;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.lannerel.pro.R;
import com.lannerel.pro.util.HttpClient;
import com.lannerel.pro.util.PlayerLauncher;

/** Plays in a small window floating over other apps. */
public class PopupPlayer extends Service {
    private WindowManager windowManager;
    private VideoView videoView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android 6 the user must grant the overlay permission; without it the service stops
        // before touching the window manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Toast.makeText(this, R.string.player_NoOverlay, Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Removes the previous start's window, so only one popup exists.
        removeWindow();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        final VideoView player = new VideoView(this);
        videoView = player;
        if ("true".equals(intent.getStringExtra(PlayerLauncher.EXTRA_PLAYER_CONTROL))) {
            // a tap pauses and resumes
            player.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (player.isPlaying()) player.pause(); else player.start();
                }
            });
        }

        // The density is truncated to a whole number: 2.625 becomes 2, giving a 480 × 270 pixel
        // window in a 16:9 shape.
        int density = (int) getResources().getDisplayMetrics().density;
        // Android 8 and later require TYPE_APPLICATION_OVERLAY for such windows; the window is not
        // focusable, so keys and focus stay with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(240 * density, 135 * density,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // END places the window at the right edge in left-to-right layouts.
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager.addView(player, params);

        player.setVideoURI(Uri.parse(intent.getStringExtra(PlayerLauncher.EXTRA_URL)),
                HttpClient.toHeaderMap(intent.getStringExtra(PlayerLauncher.EXTRA_HEADERS), intent.getStringExtra(PlayerLauncher.EXTRA_USER_AGENT)));
        player.start();

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removeWindow();
    }

    private void removeWindow() {
        if (videoView != null) {
            // Playback stops before the view leaves the window manager.
            videoView.stopPlayback();
            windowManager.removeView(videoView);
            videoView = null;
        }
    }
}
