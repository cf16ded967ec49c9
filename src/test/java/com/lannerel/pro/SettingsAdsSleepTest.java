/*
 * Covers the ad consent flow and interstitial pacing on Main, saved choices and data clearing in
 * Settings, and the sleep timer that stops the players. Results are read from the "DB"
 * preferences, ConsentInformation and Robolectric shadows. Each test starts from the server sample
 * with the network connected. The ad test first runs SplashScreen against a served v1/ads.txt so
 * that the ad settings it stores exist before Main opens. Dialog answers go through
 * clickDialogButton, which idles the main looper so their effects can be checked right away.
 */
package com.lannerel.pro;

import static com.lannerel.pro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.CheckBox;

import com.google.ads.consent.*;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.*;
import com.lannerel.pro.activity.*;
import com.lannerel.pro.playertype.*;
import com.lannerel.pro.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdsSleepTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        startServer();
        connectNetwork(true);
    }

    private ConsentStatus consent() {
        return ConsentInformation.getInstance(app).getConsentStatus();
    }

    @Test
    public void adsAskForConsentThenShowTheBannerAndAnInterstitialEveryAdsCountResumes() throws Exception {
        // Licence accepted and permissions granted let SplashScreen go straight to fetching the ad
        // settings.
        prefs.edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        grantPermissions();
        // AdsCount 2, with banner and interstitial ads both on.
        serve("v1/ads.txt", adsTxt(2, true));
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(splash::isFinishing);
        // Written after SplashScreen finishes, so Main loads its list from the local server.
        prefs.edit().putString("MediaServerUrl", SERVER).commit();

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        ViewGroup adMobView = controller.get().findViewById(R.id.adMobView);
        // No banner is added until consent is answered.
        assertEquals(0, adMobView.getChildCount());
        // The negative answer stores non-personalized consent, which puts npa "1" into the AdMob
        // network extras.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent());
        assertEquals("1", ConsentDialog.buildAdRequest(app).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertTrue(adMobView.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, adMobView.getVisibility());

        // shownCount is a static counter that outlives single tests, so it is checked relative to
        // the value read here.
        int shown = InterstitialAd.shownCount;
        // With AdsCount 2 the first and third resumes show an interstitial and the second does
        // not: shown+1, shown+1, shown+2.
        controller.pause().resume();
        assertEquals(shown + 1, InterstitialAd.shownCount);
        controller.pause().resume();
        assertEquals(shown + 1, InterstitialAd.shownCount);
        controller.pause().resume();
        assertEquals(shown + 2, InterstitialAd.shownCount);
    }

    @Test
    public void playerFixedAndExternalStorageAreSavedAndHonoured() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.PlayerFixed)).performClick();
        // One click stores the landscape choice at once and confirms it with a toast.
        assertTrue(prefs.getBoolean("SENSOR_LANDSCAPE", false));
        assertEquals(app.getString(R.string.settings_save_Successful), ShadowToast.getTextOfLatestToast());

        // Storage defaults to the internal files directory until UseExternalStorage is set.
        assertEquals(app.getFilesDir().getAbsolutePath(), FileUtils.getStorageDir(app));
        ((CheckBox) settings.findViewById(R.id.UseExternalStorage)).performClick();
        assertTrue(prefs.getBoolean("UseExternalStorage", false));
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), FileUtils.getStorageDir(app));
    }

    @Test
    public void clearUserDataPostsToTheServerThenClearsAllButTheTokenAndCloses() {
        // Seeds every key that clearing should remove, plus fcmToken, which must survive.
        prefs.edit().putString("AdMobPublisherId", "pub-1").putLong("DeviceNo", 42).putString("DeviceHash", "h42")
                .putString("fcmToken", "token-1").putString("MediaServerUrl", SERVER).commit();
        // A known consent status makes the ClearUserData control visible.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        View clear = settings.findViewById(R.id.ClearUserData);
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent sleep = nextIntent(settings, SleepMode.class);
        // Masked to the two flags, so the start may carry other flags too.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, sleep.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertEquals("token-1", prefs.getString("fcmToken", ""));
        // Exactly one entry remains, the token, and consent is reset to UNKNOWN.
        assertEquals(1, prefs.getAll().size());
        assertEquals(ConsentStatus.UNKNOWN, consent());
    }

    @Test
    public void consentControlsShowOnlyWhenKnownAndTheBoxFollowsTheAnswer() {
        prefs.edit().putString("AdMobPublisherId", "pub-1").commit();
        Settings unknown = Robolectric.buildActivity(Settings.class).setup().get();
        // With consent still unknown the clear control is hidden.
        assertEquals(View.GONE, unknown.findViewById(R.id.ClearUserData).getVisibility());

        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        CheckBox personalize = settings.findViewById(R.id.PersonalizeAds);
        assertTrue(personalize.isChecked());
        personalize.performClick();
        // Unchecking asks for confirmation, and the negative answer leaves the box unchecked and
        // consent non-personalized.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(personalize.isChecked());
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent());
    }

    @Test
    public void sleepTimerStopsThePlayersAndClosesTheApp() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_sleepmode);
        // List item 1 of the sleep dialog schedules an alarm 15 minutes ahead, checked to within
        // 1000 ms.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(15 * 60000L, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime(), 1000);

        // The alarm's PendingIntent opens SleepMode; creating it must finish it and stop
        // PopupPlayer, then BackgroundPlayer, in that order.
        Intent sleep = shadowOf(alarm.operation).getSavedIntent();
        SleepMode sleepMode = Robolectric.buildActivity(SleepMode.class, sleep).create().get();
        assertTrue(sleepMode.isFinishing());
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(BackgroundPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_sleepmode);
        // Item 0 cancels the timer, so no alarm is left scheduled.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        assertNull(alarms.getNextScheduledAlarm());
    }
}
