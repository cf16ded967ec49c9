/*
 * Full-screen activity that plays the stream named in its intent in a VideoView, using the
 * intent's URL, headers and user agent. Screen orientation comes from a stored preference and the
 * playback controls from an intent flag. Any playback error closes the activity.
 */
package com.lannerel.pro.playertype;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.lannerel.pro.R;
import com.lannerel.pro.util.HttpClient;
import com.lannerel.pro.util.PlayerLauncher;

/** The full-screen player. */
public class MainPlayer extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();

        // Reads the SENSOR_LANDSCAPE switch from the "DB" preferences; when it is off, the default
        // orientation applies.
        if (getSharedPreferences("DB", MODE_PRIVATE).getBoolean("SENSOR_LANDSCAPE", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setTitle(data.getStringExtra(PlayerLauncher.EXTRA_MEDIA_NAME));

        final VideoView videoView = new VideoView(this);
        setContentView(videoView);

        // Only the exact string "true" turns the controls on; null or any other value leaves them
        // off.
        if ("true".equals(data.getStringExtra(PlayerLauncher.EXTRA_PLAYER_CONTROL))) {
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
        }

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Toast.makeText(MainPlayer.this, R.string.player_Error, Toast.LENGTH_LONG).show();
                finish();
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own after the toast.
                return true;
            }
        });
        videoView.setVideoURI(Uri.parse(data.getStringExtra(PlayerLauncher.EXTRA_URL)),
                HttpClient.toHeaderMap(data.getStringExtra(PlayerLauncher.EXTRA_HEADERS), data.getStringExtra(PlayerLauncher.EXTRA_USER_AGENT)));
        videoView.start();
    }
}
