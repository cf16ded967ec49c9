/*
 * Service that streams audio from the URL, headers and user agent in its start intent, with no
 * user interface. Each start tears down the previous MediaPlayer first, so only one stream plays,
 * and onDestroy releases it.
 */
package com.lannerel.pro.playertype;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.lannerel.pro.R;
import com.lannerel.pro.util.HttpClient;
import com.lannerel.pro.util.PlayerLauncher;

/** Plays the sound only, with no window. */
public class BackgroundPlayer extends Service {
    private MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start replaces the current stream rather than playing alongside it.
        release();

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, Uri.parse(intent.getStringExtra(PlayerLauncher.EXTRA_URL)),
                    HttpClient.toHeaderMap(intent.getStringExtra(PlayerLauncher.EXTRA_HEADERS), intent.getStringExtra(PlayerLauncher.EXTRA_USER_AGENT)));
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            // Preparing asynchronously keeps the network work off the main thread; playback begins
            // in the prepared callback.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(this, R.string.player_Error, Toast.LENGTH_LONG).show();
            stopSelf();
        }

        // Not restarted if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        release();
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
