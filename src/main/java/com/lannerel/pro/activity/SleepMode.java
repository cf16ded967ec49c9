/*
 * The sleep timer has two steps. show() offers a list of durations and arms or cancels an alarm
 * that will later start this activity. onCreate is what the alarm runs: it stops both player
 * services and then closes the task. The cancel and the new alarm use equal PendingIntents, so a
 * new choice replaces the earlier timer.
 */
package com.lannerel.pro.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;

import com.lannerel.pro.R;
import com.lannerel.pro.playertype.BackgroundPlayer;
import com.lannerel.pro.playertype.PopupPlayer;

/**
 * The sleep timer. show() sets or clears the time; started (by the timer, or by Settings after
 * clearing the user data) it stops the players and closes the app.
 */
public class SleepMode extends Activity {
    /**
     * Indexed by the chosen dialog item, so its order and length must match the sleepmode_Items
     * array; 0 turns the timer off.
     */
    private static final int[] MINUTES = {0, 15, 30, 60, 90};

    public static void show(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.action_SleepMode)
                .setItems(R.array.sleepmode_Items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent sleepMode = new Intent(activity, SleepMode.class);
                        // NEW_TASK lets the alarm start the activity from outside any activity;
                        // CLEAR_TASK removes the task's other activities before it opens.
                        sleepMode.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PendingIntent timer = PendingIntent.getActivity(activity, 0, sleepMode, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                        // Cancelling first means a new choice replaces any earlier alarm; choosing
                        // item 0 stops here with no timer set.
                        alarmManager.cancel(timer);
                        if (MINUTES[which] > 0) {
                            // Counts from boot time and wakes the device; for example, item 3
                            // gives 60 × 60000 = 3,600,000 ms from now.
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + MINUTES[which] * 60000L, timer);
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stopService(new Intent(this, PopupPlayer.class));
        stopService(new Intent(this, BackgroundPlayer.class));

        finishAndRemoveTask();
    }
}
