/*
 * Drives one billing session. init connects, then queries the owned in-app purchases and reports
 * premium or not; purchasePremium fetches the premium product's details and launches the purchase
 * flow, whose result arrives in onPurchasesUpdated. The premium flag is static, so isPremiumStatic
 * and every instance share the last answer. purchasePremium needs the connection that init opens,
 * and release ends it.
 */
package com.soltavik.games.libraries.inAppBilling;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Connects to Google Play billing, learns whether the premium product is owned and buys it. The
 * callbacks always run on the UI thread.
 */
public class InAppBillingHelper implements PurchasesUpdatedListener {

    private static final String TAG = "InAppBillingHelper";
    public static final String PREMIUM_SKU = "premium";

    /**
     * What billing last said, for code that has no instance.
     */
    private static boolean premium = false;

    private final InAppBillingCallbacks callbacks;
    private final Activity activity;
    private final BillingClient billingClient;
    /**
     * True only between a successful setup and a disconnect or release.
     */
    private boolean available = false;

    public interface InAppBillingCallbacks {
        void onUserIsPremium();

        void onUserIsNotPremium();

        void onInAppBillingError(int error);
    }

    public InAppBillingHelper(InAppBillingCallbacks callbacks, Activity activity) {
        this.callbacks = callbacks;
        this.activity = activity;
        // The billing library needs enablePendingPurchases before build; pending purchases then
        // arrive in the PENDING state and ownsPremium does not count them.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    public void init() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Timber.tag(TAG).i("onBillingSetupFinished %d", result.getResponseCode());
                // Any code other than OK, such as BILLING_UNAVAILABLE, leaves billing unusable and
                // is reported as an error.
                available = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!available) {
                    onError(result.getResponseCode());
                    return;
                }
                // Queries only owned one-time products, and the answer replaces the premium flag,
                // so a purchase no longer owned turns premium off here.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (queryResult, purchases) -> {
                    if (queryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        premium = ownsPremium(purchases);
                        notifyPremium();
                    } else {
                        onError(queryResult.getResponseCode());
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Timber.tag(TAG).w("onBillingServiceDisconnected");
                // Only the flag is cleared; calling init again opens a new connection.
                available = false;
            }
        });
    }

    public boolean areInAppPurchasesAvailable() {
        return available;
    }

    public boolean isPremium() {
        return premium;
    }

    public static boolean isPremiumStatic() {
        return premium;
    }

    public void purchasePremium() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(PREMIUM_SKU))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, (result, skuDetailsList) -> {
            // An unknown product gives an empty list and is reported with the result's code, which
            // may then be OK.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || skuDetailsList == null || skuDetailsList.isEmpty()) {
                onError(result.getResponseCode());
                return;
            }
            // The first details, for the single SKU requested, start the purchase flow.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
            // Moved to the UI thread because the flow is launched from the activity.
            activity.runOnUiThread(() -> billingClient.launchBillingFlow(activity, flowParams));
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Timber.tag(TAG).i("onPurchasesUpdated %d", result.getResponseCode());
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Only the changed purchases come here, so an update never takes premium away.
            premium = premium || ownsPremium(purchases);
            notifyPremium();
        } else if (result.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            onError(result.getResponseCode());
        }
    }

    /**
     * The user is premium when the premium product is among the purchases and paid (not pending).
     * A paid purchase not yet acknowledged is acknowledged, or Google Play refunds it.
     */
    private boolean ownsPremium(List<Purchase> purchases) {
        boolean owned = false;
        for (Purchase purchase : purchases) {
            // Skips purchases of other products and those that are pending or in an unspecified
            // state.
            if (!purchase.getSkus().contains(PREMIUM_SKU)
                    || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
            owned = true;
            if (!purchase.isAcknowledged()) {
                // Acknowledgement runs asynchronously and its result is only logged; owned is
                // already true whatever it says.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(),
                        ackResult -> Timber.tag(TAG).i("acknowledged %d", ackResult.getResponseCode()));
            }
        }
        return owned;
    }

    private void notifyPremium() {
        // premium is read when the posted task runs, not when it was posted.
        activity.runOnUiThread(() -> {
            if (premium) callbacks.onUserIsPremium();
            else callbacks.onUserIsNotPremium();
        });
    }

    private void onError(int responseCode) {
        Timber.tag(TAG).w("billing error %d", responseCode);
        activity.runOnUiThread(() -> callbacks.onInAppBillingError(responseCode));
    }

    /**
     * Billing 4 returns purchases through onPurchasesUpdated, not through activity results.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false tells callers the result was not consumed here.
        return false;
    }

    public void release() {
        // Cleared first, so areInAppPurchasesAvailable answers false at once.
        available = false;
        billingClient.endConnection();
    }
}
