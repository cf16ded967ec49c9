/*
 * Drives the Market screen and BillingHelper under Robolectric, checking what a click on the
 * remove-ads box stores, shows and starts. setUp binds a fresh BillingServiceStandIn to the
 * billing BIND intent before each test, so every Market built afterwards connects to it; a test
 * that needs another buy response sets it before calling openMarket. Purchase results are intents
 * built from one fixed JSON string, carrying either a fixed signature or one made with a freshly
 * generated RSA key, so verification can be made to pass or fail.
 */
package com.lannerel.pro;

import static com.lannerel.pro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.util.Base64;
import android.widget.CheckBox;

import com.android.vending.billing.BillingServiceStandIn;
import com.lannerel.pro.activity.*;
import com.lannerel.pro.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.security.*;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /**
     * sign() signs these exact UTF-8 bytes and purchaseResult() sends the same text, so a
     * generated signature verifies only against this string.
     */
    private static final String PURCHASE = "{\"productId\":\"remove_ads\",\"purchaseToken\":\"t1\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private BillingServiceStandIn billing;

    @Before
    public void setUp() {
        billing = new BillingServiceStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // From here on, binding an intent with this action and package reaches billing;
        // noBillingServiceGivesAToastAndCloses registers the same intent again with nulls so that
        // nothing is reached.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), billing);
    }

    private boolean removeAds() {
        // Reads the flag from the "DB" preferences that Market writes; it is false if the flag was
        // never written.
        return app.getSharedPreferences("DB", Context.MODE_PRIVATE).getBoolean("isRemoveAds", false);
    }

    private Market openMarket() {
        Market market = Robolectric.buildActivity(Market.class).setup().get();
        // setup() runs create, start and resume, and idle() then runs any work posted during
        // start-up before the test looks at the screen.
        idle();
        return market;
    }

    @Test
    public void opensUnpaidAndAPurchaseDoesNotGoThrough() {
        Market market = openMarket();
        CheckBox removeAdsBox = market.findViewById(R.id.cb_removeads);
        // With the default buy response the screen must stay open, so the unchecked box is checked
        // on a live activity.
        waitFor(() -> !market.isFinishing());
        assertFalse(removeAdsBox.isChecked());

        // The click must change nothing: the box stays unchecked, no flag is stored and no
        // activity starts.
        removeAdsBox.performClick();
        assertFalse(removeAdsBox.isChecked());
        assertFalse(removeAds());
        assertNull(shadowOf(market).getNextStartedActivity());
    }

    @Test
    public void alreadyOwnedChecksTheBoxStoresItAndRestartsTheSplash() {
        // The buy request answers 7, which this test expects Market to treat as already owned,
        // with no purchase result involved.
        billing.setBuyResponse(7);
        Market market = openMarket();
        CheckBox removeAdsBox = market.findViewById(R.id.cb_removeads);
        removeAdsBox.performClick();
        assertTrue(removeAdsBox.isChecked());
        assertTrue(removeAds());
        Intent splash = nextIntent(market, SplashScreen.class);
        // Compared with plain equality, so any extra flag on the splash restart fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
        assertEquals(app.getString(R.string.removeads_Message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noBillingServiceGivesAToastAndCloses() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), null, null);
        Market market = openMarket();
        assertTrue(market.isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReturnedPurchaseDoesNotVerifyWithTheEmptyMarketKey() {
        billing.setBuyResponse(0);
        Market market = openMarket();
        CheckBox removeAdsBox = market.findViewById(R.id.cb_removeads);
        removeAdsBox.performClick();
        // onActivityResult is protected on Activity, so it is called by reflection, as if the
        // purchase screen had returned under request code 10001 with a fixed signature.
        ReflectionHelpers.callInstanceMethod(market, "onActivityResult", ClassParameter.from(int.class, 10001),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, purchaseResult("c2lnbmF0dXJl")));
        assertFalse(removeAdsBox.isChecked());
        assertFalse(removeAds());
    }

    private static Intent purchaseResult(String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static String sign(PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(PURCHASE.getBytes("UTF-8"));
        // NO_WRAP gives the signature as one line of Base64, the same encoding used for the public
        // key handed to the helper.
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void helperIgnoresForeignRequestCodesAndVerifiesSignatures() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Two key pairs: one whose public half the helper gets, one that signs a purchase the
        // helper must reject.
        generator.initialize(1024);
        KeyPair appKey = generator.generateKeyPair();
        KeyPair otherKey = generator.generateKeyPair();
        billing.setBuyResponse(0);

        Market market = openMarket();
        BillingHelper helper = new BillingHelper(app, Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP));
        // The assertion runs inside the setup callback, so a failed setup fails the test when
        // idle() delivers it.
        helper.startSetup(result -> assertFalse(result.isFailure()));
        idle();

        // One-element arrays let the listener lambda hand its arguments back to the test.
        BillingResult[] result = new BillingResult[1];
        Purchase[] purchase = new Purchase[1];
        BillingHelper.PurchaseFinishedListener listener = (r, p) -> { result[0] = r; purchase[0] = p; };
        helper.launchPurchaseFlow(market, "remove_ads", 10001, listener, "payload");
        // 10002 differs from the launch code 10001, so the helper must return false and leave the
        // listener uncalled.
        assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, purchaseResult(sign(appKey.getPrivate()))));
        assertNull(result[0]);

        // Right code but signed by the other key: handled (true), yet reported as a failure with
        // no purchase.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseResult(sign(otherKey.getPrivate()))));
        assertTrue(result[0].isFailure());
        assertNull(purchase[0]);

        // The flow is launched again before the correctly signed result is delivered.
        helper.launchPurchaseFlow(market, "remove_ads", 10001, listener, "payload");
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseResult(sign(appKey.getPrivate()))));
        assertFalse(result[0].isFailure());
        assertEquals("remove_ads", purchase[0].getSku());
    }
}
