/*
 * Keeps the user's ad consent state and EEA status in step between the Google consent SDK,
 * ConsentStorage and two BehaviorRelays. The constructor seeds both relays from stored values so
 * answers are available at once, then starts loadConsent. A successful update sets consentLoaded
 * and stores the location flag before the consent status, while failures retry every five seconds.
 * showConsent adds the consent dialog only once info has loaded, and the dialog's buttons write
 * the chosen status back through updateConsentStatus.
 */
package com.soltavik.games.libraries.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.jakewharton.rxrelay2.BehaviorRelay;
import com.soltavik.games.R;
import com.soltavik.games.libraries.ads.consent.listener.ConsentPayClickListener;
import com.soltavik.games.libraries.ads.consent.listener.OnConsentDialogListener;
import com.soltavik.games.libraries.ads.consent.ui.ConsentDialogFragment;
import com.soltavik.games.libraries.ads.consent.ui.ProvidersDialogFragment;

import io.reactivex.Observable;

import timber.log.Timber;

public class ConsentController {

    private static final String[] publisherIds = {"pub-0000000000000000", "0000000"};
    private final BehaviorRelay<Boolean> eeaLocation;
    private final ConsentStorage consentStorage;
    private final BehaviorRelay<ConsentStatus> consentRelay;

    private final ConsentInformation consentInformation;
    private final String privacyUrl;
    /**
     * False until the first successful consent-info update; showConsent and needShowConsent depend
     * on it.
     */
    boolean consentLoaded = false;

    public ConsentController(Context context, ConsentStorage consentStorage, String privacyUrl) {
        this.consentInformation = ConsentInformation.getInstance(context);
        this.consentStorage = consentStorage;
        this.eeaLocation = BehaviorRelay.createDefault(consentStorage.getEeaOrUnknown());
        // Seeded from the stored answer, which defaults to consented, so the relay starts at
        // PERSONALIZED until an answer is saved.
        this.consentRelay = BehaviorRelay.createDefault(consentStorage.getConsent() ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
        this.privacyUrl = privacyUrl;
        loadConsent();
    }

    public boolean showConsent(FragmentActivity activity, ConsentPayClickListener consentPayClickListener, boolean showLoadingMsg, OnConsentDialogListener listener) {
        // Outside the EEA nothing is shown, yet true is returned, so callers count the prompt as
        // shown.
        if (!eeaLocation.getValue()) {
            return true;
        }
        if (consentLoaded) {
            goToConsentDialog(activity.getSupportFragmentManager(), consentPayClickListener, listener);
            return true;
        } else if (showLoadingMsg) {
            Toast.makeText(activity, activity.getString(R.string.rennetec_consent_loading), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public boolean isEeaUser() {
        return eeaLocation.getValue();
    }

    final void loadConsent() {
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                consentLoaded = true;
                updateLocationInfo();
                updateConsentStatus(consentStatus);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // retry after a short delay
                new Handler().postDelayed(() -> loadConsent(), 5000);
            }
        });
    }

    final void updateConsentStatus(ConsentStatus consentStatus) {
        // UNKNOWN is neither stored nor pushed to the SDK, but it is still emitted on the relay,
        // where observeStatus turns it into false.
        if (consentStatus != ConsentStatus.UNKNOWN) {
            boolean consent = consentStatus == ConsentStatus.PERSONALIZED;
            consentStorage.saveConsent(consent);
            consentInformation.setConsentStatus(consentStatus);
        }
        consentRelay.accept(consentStatus);
    }

    final void updateLocationInfo() {
        // The SDK reports true when the request is in the EEA or the location is unknown. The
        // value is stored so it survives restarts.
        boolean eeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();

        Timber.tag("AdsManagement").i("updateLocationInfo eea %s", eeaOrUnknown);
        consentStorage.saveEeaOrUnknown(eeaOrUnknown);
        eeaLocation.accept(eeaOrUnknown);
    }

    private void goToConsentDialog(FragmentManager fragmentManager, ConsentPayClickListener consentPayClickListener, OnConsentDialogListener listener) {
        // The non-personalized button goes first only when the last stored answer was
        // non-personalized and personalized was first last time. Example: the first dialog has
        // stored consent true, so personalized goes first and true is saved. If the user declines,
        // the next dialog shows non-personalized first and saves false, and the one after switches
        // back.
        boolean lastSwap = consentStorage.isPositiveAnswerWasFirst();
        boolean lastAnswer = consentStorage.getConsent();
        ConsentDialogFragment fragment = ConsentDialogFragment.newInstance()
                .setProvidersNumber(consentInformation.getAdProviders().size())
                .setNonPersonalizedButtonListener(() -> {
                    updateConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    if (listener != null)
                        listener.dialogClosed();
                })
                .setPersonalizedButtonListener(() -> {
                    updateConsentStatus(ConsentStatus.PERSONALIZED);
                    if (listener != null)
                        listener.dialogClosed();
                });
        if (!lastAnswer && lastSwap) {
            fragment.setOrder(ConsentDialogFragment.NON_PERSONALIZED, ConsentDialogFragment.PERSONALIZED, ConsentDialogFragment.PAY);
            consentStorage.setPositiveAnswerWasFirst(false);
        } else {
            fragment.setOrder(ConsentDialogFragment.PERSONALIZED, ConsentDialogFragment.NON_PERSONALIZED, ConsentDialogFragment.PAY);
            consentStorage.setPositiveAnswerWasFirst(true);
        }
        // PAY stays in the order either way, but the button gets a handler only when a listener is
        // given.
        if (consentPayClickListener != null) {
            fragment.setPayButtonListener(consentPayClickListener::onConsentPayClick);
        }
        // commitAllowingStateLoss lets the dialog be added without throwing, even after the
        // activity has saved its state.
        fragmentManager.beginTransaction().add(fragment, "consent_dialog")
                .commitAllowingStateLoss();
    }

    public Observable<Boolean> observeStatus() {
        // BehaviorRelay hands new subscribers the latest status. distinctUntilChanged drops
        // repeats, so UNKNOWN following NON_PERSONALIZED emits nothing.
        return consentRelay.map(consentStatus -> consentStatus.equals(ConsentStatus.PERSONALIZED))
                .distinctUntilChanged();
    }

    public void goToProvidersDialog(FragmentManager supportFragmentManager) {
        ProvidersDialogFragment.newInstance()
                .setPrivacyUrl(privacyUrl)
                .setProviders(consentInformation.getAdProviders())
                .setBackButtonListener(() -> {
                })
                .show(supportFragmentManager, "providers_dialog");
    }

    /**
     * Reads the SDK's status rather than the relay, so NON_PERSONALIZED and UNKNOWN both count as
     * needing consent once info has loaded for an EEA user.
     */
    public boolean needShowConsent() {
        Timber.tag("AdsManagement").i("needShowConsent loaded %s, eea %s, personalized %s", consentLoaded, eeaLocation.getValue(), consentInformation.getConsentStatus() != ConsentStatus.PERSONALIZED);
        return consentLoaded &&
                eeaLocation.getValue() &&
                consentInformation.getConsentStatus() != ConsentStatus.PERSONALIZED;
    }

}
