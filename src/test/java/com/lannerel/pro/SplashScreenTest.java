/*
 * Steps SplashScreen through its start-up branches: the licence dialog, the permission screen, the
 * v1/ads.txt fetch that stores ad settings and picks the next screen, and the update dialog.
 * Licence acceptance is a boolean in the "DB" preferences keyed by the
 * license_agreement_LastUpdate string. acceptLicense and grantPermissions let a test skip the
 * first two branches. Branches that depend on the server are awaited with waitFor rather than a
 * single idle.
 */
package com.lannerel.pro;

import static com.lannerel.pro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.*;

import com.lannerel.pro.activity.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        startServer();
        connectNetwork(true);
    }

    private void acceptLicense() {
        // The key is the text of a string resource, so a change to that resource makes earlier
        // acceptances count as missing.
        prefs.edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
    }

    @Test
    public void licenseAgreementLinksAndContinueStoresAcceptance() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        Spanned message = (Spanned) ((TextView) dialog.findViewById(R.id.message)).getText();
        // The message carries two links, first the privacy policy and then the terms, both on the
        // local server.
        URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
        assertEquals(SERVER + "/privacy_policy.html", links[0].getURL());
        assertEquals(SERVER + "/terms_and_conditions.html", links[1].getURL());

        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(app.getString(R.string.license_agreement_LastUpdate), false));
        assertTrue(splash.isFinishing());
        // Accepting restarts SplashScreen; next() fails if any other activity was started.
        next(splash, SplashScreen.class);
    }

    @Test
    public void licenseExitClosesWithoutAccepting() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // Exiting must write nothing, not even false.
        assertFalse(prefs.contains(app.getString(R.string.license_agreement_LastUpdate)));
    }

    @Test
    public void missingPermissionsAreAskedForThenSplashReturns() {
        acceptLicense();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Without granted permissions SplashScreen opens PermissionSettings, built here from the
        // intent it started.
        ActivityController<PermissionSettings> controller = Robolectric.buildActivity(PermissionSettings.class, nextIntent(splash, PermissionSettings.class)).setup();
        PermissionSettings permissions = controller.get();

        CheckBox phoneState = permissions.findViewById(R.id.ReadPhoneState);
        phoneState.performClick();
        // A click only requests the permission; the box stays unchecked until it is granted.
        assertFalse(phoneState.isChecked());
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(permissions).getLastRequestedPermission().requestedPermissions);

        grantPermissions();
        // Pausing and resuming makes the screen check the permissions again; once they are granted
        // it finishes and restarts SplashScreen.
        controller.pause().resume();
        assertTrue(permissions.isFinishing());
        next(permissions, SplashScreen.class);
    }

    @Test
    public void startUpStoresAdSettingsAndOpensChangeServerOrMain() throws Exception {
        acceptLicense();
        grantPermissions();
        serve("v1/ads.txt", adsTxt(3, true));

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(splash::isFinishing);
        // Values come from adsTxt(3, true).
        assertEquals(3, prefs.getInt("AdsCount", 0));
        assertTrue(prefs.getBoolean("AdMobBannerAds", false));
        assertEquals("inter-1", prefs.getString("AdMobInterstitialAdUnitId", ""));
        // No cached media list yet, so SplashScreen opens ChangeServer.
        assertEquals(ChangeServer.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // ads removed: ads stay off; a cached list: Main
        prefs.edit().putBoolean("isRemoveAds", true).putString("MediaListData", "[{}]").commit();
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(splash::isFinishing);
        assertFalse(prefs.getBoolean("AdMobBannerAds", true));
        // The defaults true and -1 prove that the values were written as off and 0, not just left
        // unset.
        assertEquals(0, prefs.getInt("AdsCount", -1));
        assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateDialogOpensUpdateServerOrCloses() throws Exception {
        acceptLicense();
        grantPermissions();
        // Rewrites the served JSON so the update is on and the update server points at the local
        // server.
        serve("v1/ads.txt", adsTxt(0, false).replace("\"updateStatus\":false,\"updateServer\":\"\"", "\"updateStatus\":true,\"updateServer\":\"" + SERVER + "/app.apk\""));

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent update = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // The positive answer opens the update URL with ACTION_VIEW.
        assertEquals(SERVER + "/app.apk", update.getDataString());

        // Cleared so that the wait below sees only the dialog of the new SplashScreen.
        ShadowDialog.reset();
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // The negative answer closes without starting anything.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
