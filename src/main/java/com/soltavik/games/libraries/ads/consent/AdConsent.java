/*
 * Serves as the process-wide entry point to the consent flow. initAndGet creates a single
 * AdConsent the first time and returns that same instance afterwards, and get() returns it or
 * throws if it was never created. Each instance owns a ConsentController, which starts fetching
 * consent info as soon as it is built. The methods here delegate to it, passing the pay-button
 * listener only for non-premium users.
 */
package com.soltavik.games.libraries.ads.consent;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.soltavik.games.libraries.ads.consent.listener.ConsentPayClickListener;
import com.soltavik.games.libraries.ads.consent.listener.ConsentPremiumListener;
import com.soltavik.games.libraries.ads.consent.listener.OnConsentDialogListener;

public class AdConsent {

    /**
     * volatile so the double-checked locking in initAndGet publishes a fully built instance to
     * other threads.
     */
    private static volatile AdConsent INSTANCE = null;

    private final ConsentController consentController;
    private final ConsentPremiumListener premiumListener;
    private final ConsentPayClickListener payListener;

    public AdConsent(Context context, ConsentStorage consentStorage, ConsentPremiumListener premiumListener, ConsentPayClickListener payListener) {
        this.consentController = new ConsentController(context, consentStorage, "http://www.games-studio.example/privacy-policy/");
        this.premiumListener = premiumListener;
        this.payListener = payListener;
    }

    /**
     * Once the instance exists, the arguments of later calls are ignored.
     */
    public static AdConsent initAndGet(Context context, ConsentStorage consentStorage, ConsentPremiumListener premiumListener, ConsentPayClickListener payListener) {
        if (INSTANCE == null) {
            synchronized (AdConsent.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AdConsent(context, consentStorage, premiumListener, payListener);
                }
            }
        }
        return INSTANCE;
    }

    public static AdConsent get() {
        if (INSTANCE == null) {
            throw new RuntimeException("You must call 'init(..)' method");
        }
        return INSTANCE;
    }

    public boolean isEeaUser() {
        return consentController.isEeaUser();
    }

    public boolean needShowConsent() {
        return consentController.needShowConsent();
    }

    public boolean showConsent(@NonNull FragmentActivity activity, boolean showLoadingMsg, OnConsentDialogListener listener) {
        // Premium users get a null pay listener, so the dialog's pay button has no handler.
        return consentController.showConsent(activity, premiumListener.isConsentPremium() ? null : payListener, showLoadingMsg, listener);
    }

    public void goToProvidersDialog(FragmentManager manager) {
        consentController.goToProvidersDialog(manager);
    }
}
