/*
 * Robolectric tests for premium status across billing, ads, the upgrade offer and the premium
 * button. Recorder subclasses the real billing helper so that purchasePremium only counts, and
 * each billing callback appends a word to a shared list. Tests then assert how many purchases were
 * started and in what order the callbacks fired. The premium flag is static on InAppBillingHelper
 * and the helper is a static field of YoobApplication, so reset runs before and after every test
 * to keep state from leaking between tests.
 */
package com.soltavik.games;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.libraries.ads.Admob;
import com.soltavik.games.libraries.inAppBilling.InAppBillingHelper;
import com.soltavik.games.libraries.ui.dialog.PremiumDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /** Billing's own helper, except that a purchase only counts instead of opening the billing flow. */
    static class Recorder extends InAppBillingHelper {
        /**
         * Holds the same list the callbacks write to, so a test can read back the order of the
         * callbacks.
         */
        final List<String> calls;
        int purchases;

        Recorder(Activity activity, List<String> calls) {
            // The callbacks capture the constructor parameter, not the field, because the field
            // can't be used before super returns.
            super(new InAppBillingCallbacks() {
                public void onUserIsPremium() { calls.add("premium"); }
                public void onUserIsNotPremium() { calls.add("not premium"); }
                public void onInAppBillingError(int error) { calls.add("error " + error); }
            }, activity);
            this.calls = calls;
        }

        @Override
        public void purchasePremium() {
            // Counts and returns without calling super, so no billing flow is launched and tests
            // can compare this count against the purchases they allow.
            purchases++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        // A static flag would carry from one test into the next, so clearing it here and nulling
        // the helper gives each test a non-premium start.
        ReflectionHelpers.setStaticField(InAppBillingHelper.class, "premium", false);
        YoobApplication.inAppBillingHelper = null;
    }

    // Guards the unpaid path: billing answers "unavailable", the button stays hidden and the offer's upgrade buys nothing.
    @Test
    public void unpaidLaunch() throws Exception {
        AppRun.setLaunches(1);
        MainActivity main = AppRun.launchToMain();
        assertEquals(View.GONE, main.findViewById(R.id.iv_premium_button).getVisibility());
        assertFalse(YoobApplication.inAppBillingHelper.areInAppPurchasesAvailable());
        assertFalse(InAppBillingHelper.isPremiumStatic());

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof PremiumDialog && offer.isShowing());
        // Any click that reached purchasePremium would now show up as a count. Available is never
        // set true here, so a count of 0 shows that the availability check blocked the purchase.
        Recorder billing = new Recorder(main, new ArrayList<>());
        billing.init();
        YoobApplication.inAppBillingHelper = billing;
        offer.findViewById(R.id.iv_premium_button).performClick();
        // Runs posted main-thread work, so the click's dismissal has happened before it is
        // checked.
        AppRun.runFor(200);
        assertFalse(offer.isShowing());
        assertEquals(0, billing.purchases);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Guards the buy rule: the offer's upgrade and the consent's pay button buy only when available and not premium.
    @Test
    public void upgradeRule() throws Exception {
        // The activity is built but not set up; only its click handler is called.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        Recorder billing = new Recorder(main, new ArrayList<>());
        YoobApplication.inAppBillingHelper = billing;
        // Available starts false, so this pay click must not buy.
        YoobApplication.adsManagement.onConsentPayClick();
        assertEquals(0, billing.purchases);

        // Once purchases are available, each of the two entry points buys once, giving 2.
        ReflectionHelpers.setField(billing, "available", true);
        main.onUpgradeClicked();
        YoobApplication.adsManagement.onConsentPayClick();
        assertEquals(2, billing.purchases);

        // Once the user is premium, neither entry point buys, so the count stays at 2.
        ReflectionHelpers.setStaticField(InAppBillingHelper.class, "premium", true);
        main.onUpgradeClicked();
        YoobApplication.adsManagement.onConsentPayClick();
        assertEquals(2, billing.purchases);
    }

    // Guards the purchase rule: only a paid premium purchase makes the user premium, and an update never takes it away.
    @Test
    public void purchaseRule() throws Exception {
        List<String> calls = new ArrayList<>();
        Recorder billing = new Recorder(Robolectric.buildActivity(Activity.class).setup().get(), calls);
        // A premium purchase in state 4 gives "not premium", and a coins purchase gives "not
        // premium". A user cancel adds nothing, and ITEM_UNAVAILABLE adds "error 4". A premium
        // purchase in state 1 then gives "premium", and a later coins update still reports
        // "premium".
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchase("premium", 4));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchase("coins", 1));
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        billing.onPurchasesUpdated(result(BillingResponseCode.ITEM_UNAVAILABLE), null);
        assertFalse(InAppBillingHelper.isPremiumStatic());

        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchase("premium", 1));
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchase("coins", 1));
        assertTrue(billing.isPremium() && InAppBillingHelper.isPremiumStatic());
        assertEquals("[not premium, not premium, error 4, premium, premium]", calls.toString());
    }

    // Guards the premium path: no ads loaded or shown, no offer, button hidden on purchase, billing released on close.
    @Test
    public void premiumLaunch() throws Exception {
        // Premium is set before launching, so the app starts up already premium.
        ReflectionHelpers.setStaticField(InAppBillingHelper.class, "premium", true);
        AppRun.setLaunches(1);
        Intent start = AppRun.launchSplash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, start).setup();
        // Lets two seconds of posted start-up work run, including any ad load or offer dialog,
        // before the checks.
        AppRun.runFor(2000);
        MainActivity main = screen.get();
        assertTrue(((YoobApplication) app).isPremium());
        assertFalse(ShadowDialog.getLatestDialog() instanceof PremiumDialog);
        Admob admob = ReflectionHelpers.getField(YoobApplication.adsManagement, "admob");
        assertFalse(admob.isLoaded());
        admob.load();
        AppRun.runFor(100);
        boolean[] closed = {false};
        // With an ad loaded by hand, show must return false and run the close callback straight
        // away, while the ad stays loaded.
        assertFalse(YoobApplication.adsManagement.show(() -> closed[0] = true, true));
        assertTrue(closed[0] && admob.isLoaded());
        assertFalse(YoobApplication.adsManagement.needShowConsent());

        View button = main.findViewById(R.id.iv_premium_button);
        // The button is forced visible first, so hiding it on the purchase update can be observed.
        button.setVisibility(View.VISIBLE);
        YoobApplication.inAppBillingHelper.onPurchasesUpdated(result(BillingResponseCode.OK), purchase("premium", 1));
        assertEquals(View.GONE, button.getVisibility());

        // Available is forced true, so a false answer after destroy shows the helper was released
        // when the screen closed.
        ReflectionHelpers.setField(YoobApplication.inAppBillingHelper, "available", true);
        screen.pause().stop().destroy();
        assertFalse(YoobApplication.inAppBillingHelper.areInAppPurchasesAvailable());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds one purchase from its JSON form with the given product id and purchase state; the
     * constructor can throw on bad JSON, so the method declares throws.
     */
    private static List<Purchase> purchase(String sku, int state) throws Exception {
        return Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"acknowledged\":true,\"purchaseToken\":\"token\"}", "signature"));
    }

}
