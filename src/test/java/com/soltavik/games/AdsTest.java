/*
 * Robolectric tests of the ad and consent flow: when AdsManagement shows an interstitial, which
 * callbacks it fires and how often, when the consent dialog is due, and how
 * ConsentDialogFragment's buttons, order, links and rotation behave. Every test starts and ends
 * with the AdConsent singleton, the premium flag and the loader flag cleared by reflection, and
 * runs on a fresh AdsManagement that is also put in YoobApplication.adsManagement. Fragment
 * transactions and ad events are posted to the main looper, so each step that changes the screen
 * is followed by idle() before its asserts.
 */
package com.soltavik.games;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.libraries.ads.AdsManagement;
import com.soltavik.games.libraries.ads.AdsStorage;
import com.soltavik.games.libraries.ads.consent.AdConsent;
import com.soltavik.games.libraries.ads.consent.ConsentStorage;
import com.soltavik.games.libraries.ads.consent.ui.ConsentDialogFragment;
import com.soltavik.games.libraries.inAppBilling.InAppBillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Application app;
    private AdsManagement ads;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reset();
        // The application is passed both as a plain Application and cast to YoobApplication; the
        // cast holds because Robolectric builds the manifest's application class.
        ads = new AdsManagement(app, (YoobApplication) app);
        // App code that reaches the ads through this static field then sees the instance the tests
        // drive.
        YoobApplication.adsManagement = ads;
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    private static void reset() throws Exception {
        // Clearing the singleton makes the next AdConsent.get() build a new one, so no consent
        // state from an earlier test carries over.
        ReflectionHelpers.setStaticField(AdConsent.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(InAppBillingHelper.class, "premium", false);
        YoobApplication.loaderActivityIsShown = false;
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Guards the job: after a launch whose ad closed, a new EEA-or-unknown user gets the consent dialog with its pay
    // button; its providers link opens the providers dialog, and back stores the personalized answer.
    @Test
    public void consentAfterLaunch() throws Exception {
        // Runs the splash and main screen through AppRun; null means the main screen never
        // started.
        MainActivity activity = AppRun.launchToMain();
        assertNotNull(activity);
        FragmentManager manager = activity.getSupportFragmentManager();
        ConsentDialogFragment consent = (ConsentDialogFragment) manager.findFragmentByTag("consent_dialog");
        assertNotNull(consent);
        // third_button carries the pay option here, shown with the pay label.
        TextView pay = consent.getView().findViewById(R.id.third_button);
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertEquals(app.getString(R.string.rennetec_pay_btn), pay.getText().toString());

        TextView line = consent.getView().findViewById(R.id.text_second);
        Spanned text = (Spanned) line.getText();
        // Clicks the first clickable span in the second text line, the providers link, straight
        // through its onClick.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(line);
        idle();
        assertNotNull(manager.findFragmentByTag("providers_dialog"));

        // Back on the dialog counts as the personalized answer, stored both in ConsentInformation
        // and in ConsentStorage.
        consent.getDialog().onBackPressed();
        idle();
        assertNull(manager.findFragmentByTag("consent_dialog"));
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertTrue(new ConsentStorage(app).getConsent());
    }

    // Guards each button storing its answer, and the order swapping after a refusal: no first, then ok first.
    @Test
    public void buttonsAndOrder() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        idle();
        String ok = app.getString(R.string.rennetec_ok_btn);
        String no = app.getString(R.string.rennetec_no_btn);
        // Trace of the order: ok is first at the start, so the second button is the refusal; after
        // it no is first; clicking that refusal puts ok first again; accepting leaves ok first;
        // refusing from the second button makes no first once more.
        assertEquals(ok, answer(activity, R.id.second_button, ConsentStatus.NON_PERSONALIZED));
        assertEquals(no, answer(activity, R.id.first_button, ConsentStatus.NON_PERSONALIZED));
        assertEquals(ok, answer(activity, R.id.first_button, ConsentStatus.PERSONALIZED));
        assertEquals(ok, answer(activity, R.id.second_button, ConsentStatus.NON_PERSONALIZED));
        assertEquals(no, answer(activity, R.id.first_button, ConsentStatus.NON_PERSONALIZED));

        // An id other than the three constants hides its button.
        ConsentDialogFragment custom = ConsentDialogFragment.newInstance().setPersonalizedButtonListener(() -> {
        }).setOrder(ConsentDialogFragment.PERSONALIZED, 0, ConsentDialogFragment.PAY);
        // commitNow adds the fragment at once, so its view is there without idle().
        activity.getSupportFragmentManager().beginTransaction().add(custom, "custom").commitNow();
        assertEquals(ok, ((TextView) custom.getView().findViewById(R.id.first_button)).getText().toString());
        assertEquals(View.GONE, custom.getView().findViewById(R.id.second_button).getVisibility());
    }

    // Guards a rotation while the consent and providers dialogs are up: both come back whole and still work.
    @Test
    public void dialogsSurviveRotation() throws Exception {
        ActivityController<AppCompatActivity> ctl = Robolectric.buildActivity(AppCompatActivity.class).setup();
        idle();
        // showConsent returns true once the dialog is shown.
        assertTrue(AdConsent.get().showConsent(ctl.get(), false, null));
        idle();
        AdConsent.get().goToProvidersDialog(ctl.get().getSupportFragmentManager());
        idle();
        // Recreate destroys and rebuilds the activity; both dialogs come back from the fragment
        // manager's saved state, with no new show calls.
        ctl.recreate();
        idle();
        FragmentManager manager = ctl.get().getSupportFragmentManager();
        // The learn_how link in the restored providers dialog starts an activity for the privacy
        // policy URL, read back from the shadow's started intents.
        manager.findFragmentByTag("providers_dialog").getView().findViewById(R.id.learn_how).performClick();
        assertEquals("http://www.games-studio.example/privacy-policy/",
                shadowOf(ctl.get()).getNextStartedActivity().getDataString());
        View consent = manager.findFragmentByTag("consent_dialog").getView();
        assertEquals(View.VISIBLE, consent.findViewById(R.id.second_button).getVisibility());
        // While ok is first the second button is the refusal, so the stored answer is
        // non-personalized.
        consent.findViewById(R.id.second_button).performClick();
        idle();
        assertNull(manager.findFragmentByTag("consent_dialog"));
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
    }

    /** Shows the consent dialog, clicks a button, checks the stored answer; returns the first button's text. */
    private String answer(AppCompatActivity activity, int button, ConsentStatus stored) {
        assertTrue(AdConsent.get().showConsent(activity, false, null));
        idle();
        FragmentManager manager = activity.getSupportFragmentManager();
        View view = manager.findFragmentByTag("consent_dialog").getView();
        String first = ((TextView) view.findViewById(R.id.first_button)).getText().toString();
        view.findViewById(button).performClick();
        idle();
        assertNull(manager.findFragmentByTag("consent_dialog"));
        assertEquals(stored, ConsentInformation.getInstance(app).getConsentStatus());
        // ConsentStorage keeps true only for a personalized answer.
        assertEquals(stored == ConsentStatus.PERSONALIZED, new ConsentStorage(app).getConsent());
        return first;
    }

    // Guards show's gates: no game to play (callback dropped), the loader (callback kept), premium, the 25 s gap
    // and nothing loaded, each notifying the waiting callback; ignoreLoader passes the loader.
    @Test
    public void showGates() throws Exception {
        int[] closed = {0};
        AdsManagement.AdsClosedCallbacks callback = () -> closed[0]++;
        // Offline, show refuses and drops the callback: the count stays 0.
        YoobApplication.isOnline = false;
        assertFalse(ads.show(callback, true));
        assertFalse(ads.show(true));
        assertEquals(0, closed[0]);
        YoobApplication.isOnline = true;
        // Online with nothing loaded, show refuses and notifies the callback at once.
        assertFalse(ads.show(callback, true));
        assertEquals(1, closed[0]);

        ads.load();
        idle();
        // With the loader shown and ignoreLoader false, show refuses but keeps the callback
        // waiting: the count stays 1.
        YoobApplication.loaderActivityIsShown = true;
        assertFalse(ads.show(callback, false));
        assertEquals(1, closed[0]);
        setPremium(true);
        // This call carries no callback, yet the count reaches 2: premium blocks the ad and the
        // callback kept at the loader gate is the one told; ignoreLoader true lets it past the
        // still-shown loader.
        assertFalse(ads.show(true));
        assertEquals(2, closed[0]);
        setPremium(false);
        // lastAdShow is the private time of the last show in milliseconds; 24 s ago is inside the
        // 25 s gap, 26 s ago is outside.
        ReflectionHelpers.setField(ads, "lastAdShow", System.currentTimeMillis() - 24000);
        assertFalse(ads.show(callback, true));
        assertEquals(3, closed[0]);
        ReflectionHelpers.setField(ads, "lastAdShow", System.currentTimeMillis() - 26000);
        // A shown ad leaves the callback waiting for the close, so the count stays 3.
        assertTrue(ads.show(callback, true));
        assertTrue(ads.adOpened);
        assertEquals(3, closed[0]);
    }

    // Guards the callbacks: first-load once though the ad reloads; close once, then the 25 s gap from the close.
    @Test
    public void callbacksOnce() throws Exception {
        int[] loaded = {0};
        int[] closed = {0};
        // The first-load callback counts how often it is told.
        ads.init(() -> loaded[0]++);
        ads.load();
        idle();
        assertEquals(1, loaded[0]);
        assertTrue(ads.show(() -> closed[0]++, false));
        // After idle the ad has closed: the close callback has run once, adOpened is false, and
        // the reload leaves the first-load count at 1.
        idle();
        assertEquals(1, closed[0]);
        assertFalse(ads.adOpened);
        assertEquals(1, loaded[0]);
        // A second close event does not notify the callback again.
        ads.onAdClosed();
        assertEquals(1, closed[0]);
        // The gap counts from the close, so an immediate show is refused until lastAdShow is
        // pushed 26 s back.
        assertFalse(ads.show(true));
        ReflectionHelpers.setField(ads, "lastAdShow", System.currentTimeMillis() - 26000);
        assertTrue(ads.show(true));
    }

    // Guards when consent is due: an ad closed, not premium, not personalized, more than three days since the stored
    // showing, and once per process; showing stores the time.
    @Test
    public void consentDue() throws Exception {
        AdsStorage storage = new AdsStorage(app);
        ConsentInformation information = ConsentInformation.getInstance(app);
        idle();
        // No ad has closed yet in this process, so consent is not due.
        assertFalse(ads.needShowConsent());
        ads.onAdClosed();
        assertTrue(ads.needShowConsent());
        setPremium(true);
        assertFalse(ads.needShowConsent());
        setPremium(false);
        information.setConsentStatus(ConsentStatus.PERSONALIZED);
        assertFalse(ads.needShowConsent());
        information.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        long threeDays = Duration.ofDays(3).toMillis();
        // Three days less a minute since the stored showing is too soon; three days and a minute
        // is due.
        storage.setLastShown(System.currentTimeMillis() - threeDays + 60000);
        assertFalse(ads.needShowConsent());
        storage.setLastShown(System.currentTimeMillis() - threeDays - 60000);
        assertTrue(ads.needShowConsent());

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        long before = System.currentTimeMillis();
        // Showing the dialog stores the current time as the last showing.
        ads.showConsentDialog(activity, true, false);
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("consent_dialog"));
        assertTrue(storage.getLastShown() >= before);
        // Even with the stored time cleared, consent stays not due, because it has already been
        // shown in this process.
        storage.setLastShown(0);
        assertFalse(ads.needShowConsent());
    }

    private static void setPremium(boolean premium) throws Exception {
        // premium is a private static flag, set by reflection so no billing is involved.
        ReflectionHelpers.setStaticField(InAppBillingHelper.class, "premium", premium);
    }
}
