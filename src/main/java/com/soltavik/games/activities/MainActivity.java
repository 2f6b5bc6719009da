/*
 * Hosts the games grid screen, registering itself on YoobApplication as the game-click and
 * network-state listener so grid and history clicks land in onGameClick. onCreate picks the
 * install or premium button, starts billing, reattaches the shared grid, schedules the first
 * notification and runs the launch-count popups in preference(), then opens any game passed in the
 * intent. A single static NetworkStateReceiver is registered in onResume and unregistered in
 * onPause, and its changes reach onNetworkStateChanged, which rebuilds or refreshes the grid and
 * toggles the offline banner. offlineModeDialog is shared between the blocking offline check and
 * the network callback that dismisses it.
 */
package com.soltavik.games.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.soltavik.games.InstantAppHelper;
import com.soltavik.games.R;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.analytics.Tracker;
import com.soltavik.games.libraries.games.GamesManager;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.inAppBilling.InAppBillingHelper;
import com.soltavik.games.libraries.job.JobCenter;
import com.soltavik.games.libraries.rateus.RateUsManagement;
import com.soltavik.games.libraries.ui.UIConfig;
import com.soltavik.games.libraries.ui.animation.LogoAnimationManager;
import com.soltavik.games.libraries.ui.animation.ShimmerAnimationManager;
import com.soltavik.games.libraries.ui.dialog.ConfirmDialog;
import com.soltavik.games.libraries.ui.dialog.PremiumDialog;
import com.soltavik.games.libraries.ui.gamesHistory.GamesHistoryUIManager;
import com.soltavik.games.libraries.ui.grid.listener.OnGameClickListener;
import com.soltavik.games.libraries.userDetails.utils.GeneralUtil;
import com.soltavik.games.listener.DialogListener;
import com.soltavik.games.listener.NetworkStateListener;
import com.soltavik.games.offline.OfflineGamesHelper;
import com.soltavik.games.receiver.NetworkStateReceiver;

import java.lang.ref.SoftReference;

import tap.lib.rateus.dialog.RateUsDialog;

import timber.log.Timber;

public class MainActivity extends FragmentActivity implements OnGameClickListener, NetworkStateListener, PremiumDialog.PremiumDialogCallbacks {

    /**
     * preference() takes the launch counter after incrementing it modulo these values: with a
     * stored count of 5 the new count is 6, so 6 % 3 == 0 shows the rate-us arrow and 6 % 2 == 0
     * makes the session eligible for the premium dialog.
     */
    public static final int IN_APP_PURCHASE_POP_UP_EACH_SESSIONS = 2;
    public static final int RATE_US_EACH_SESSIONS = 3;

    /**
     * Intent extra holding a game slug; parseExtras resolves it with gamesManager.getBySlug and
     * opens that game straight away.
     */
    public static final String REQUESTED_GAME_EXTRA = "requested_game";

    private static final String SAVED_INSTANCE_STATE_CALLED_KEY = "SAVED_INSTANCE_STATE_CALLED_KEY";
    private static final String TAG = "Yoob_MainActivity";
    /**
     * One receiver shared by all instances. It is registered on every onResume and unregistered
     * on every onPause.
     */
    private static NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
    private static String waitingForGameClick = null;
    private ExpandableRelativeLayout erlOfflineMode;
    private ScrollView gridContainer;
    private ShimmerAnimationManager shimmerAnimationManager;
    private LogoAnimationManager logoAnimationManager;
    private View ivInstallButton;
    private View ivPremiumButton;
    private boolean isInstant;
    /**
     * Non-null only while the blocking "no games" dialog from checkOfflineGamesBlock is showing,
     * so onNetworkStateChanged can dismiss it once the device is online again.
     */
    AlertDialog offlineModeDialog;

    @SuppressLint("CommitPrefEdits")
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Allows remote inspection of WebView contents, but only for debuggable builds on API 19
        // or later.
        if ( Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Set before any view work so callbacks arriving through YoobApplication reach this
        // instance.
        YoobApplication.onGameClickListener = this;
        YoobApplication.networkStateListener = this;

        setContentView(R.layout.activity_main);

        isInstant = InstantAppHelper.isInstantApp(this);
        ivPremiumButton = findViewById(R.id.iv_premium_button);
        ivInstallButton = findViewById(R.id.iv_install_button);
        // Instant apps get an install prompt in place of the premium button, since the billing
        // callbacks below return early and never show the premium button for them.
        if(isInstant) {
            ivPremiumButton.setVisibility(View.GONE);
            ivInstallButton.setVisibility(View.VISIBLE);

            ivInstallButton.setOnClickListener(v ->  InstantAppHelper.showInstallPrompt(MainActivity.this));

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivInstallButton.getLayoutParams();
            // The right margin matches the grid's left padding, so the button sits symmetrically
            // with the grid.
            layoutParams.rightMargin = UIConfig.getInstance().getGridLeftMargin();
            ivInstallButton.setLayoutParams(layoutParams);
        } else {
            ivInstallButton.setVisibility(View.GONE);
            ivPremiumButton.setVisibility(View.VISIBLE);

            ivPremiumButton.setOnClickListener(v -> {
                new PremiumDialog(MainActivity.this, MainActivity.this).show();
            });

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivPremiumButton.getLayoutParams();
            layoutParams.rightMargin = UIConfig.getInstance().getGridLeftMargin();
            ivPremiumButton.setLayoutParams(layoutParams);
        }

        YoobApplication.gamesHistoryUIManager = new GamesHistoryUIManager(MainActivity.this,
                findViewById(R.id.games_history_rv), findViewById(R.id.rl_stars), this);
        YoobApplication.gamesHistoryUIManager.init();

        // The callbacks show or hide the premium button according to the user's purchase status;
        // billing errors are ignored.
        YoobApplication.inAppBillingHelper = new InAppBillingHelper(new InAppBillingHelper.InAppBillingCallbacks() {
            @Override
            public void onUserIsPremium() {
                if (isInstant) return;
                ivPremiumButton.setVisibility(View.GONE);
            }

            @Override
            public void onUserIsNotPremium() {
                if (isInstant) return;
                ivPremiumButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onInAppBillingError(int error) {

            }
        }, MainActivity.this);

        YoobApplication.inAppBillingHelper.init();
        // Hides the premium button up front when purchases cannot be made, whatever the callbacks
        // later report.
        if(isInstant || !YoobApplication.inAppBillingHelper.areInAppPurchasesAvailable())
            ivPremiumButton.setVisibility(View.GONE);

        gridContainer = findViewById(R.id.grid_container);
        gridContainer.setPadding(UIConfig.getInstance().getGridLeftMargin(), 0, 0, 0);

        erlOfflineMode = findViewById(R.id.erlOfflineMode);
        // Starts collapsed and checks connectivity after 1.5 s, expanding the offline banner only
        // if the device is still offline then.
        erlOfflineMode.collapse();
        new Handler().postDelayed(()->{
            if (!YoobApplication.isOnline()) {
                erlOfflineMode.expand();
            } else {
                erlOfflineMode.collapse();
            }
        }, 1500);

        // The grid view lives on YoobApplication and outlives this activity; removeParent detaches
        // it from its previous container before it is added here, because a view with a parent
        // cannot be added again.
        gridContainer.removeAllViews();
        try {
            if (YoobApplication.isGridExist()) {
                YoobApplication.removeParent();
                gridContainer.addView(YoobApplication.gamesGrid.getLayout());
            }
            // Stored so code outside this activity can reach the current container; any exception
            // during reattachment is only logged and the screen stays without a grid.
            YoobApplication.gridContainer = gridContainer;
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        }

        internalNotification();
        // Runs before parseExtras, so the launch popups are shown even when the intent goes on to
        // open a game.
        preference();

        try {
            parseExtras();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_INSTANCE_STATE_CALLED_KEY, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((YoobApplication) getApplication()).setMainActivityInstance(this);

        // Registers on every resume; onPause unregisters. onDestroy wraps unregistering in a try
        // because it throws when the receiver is not registered.
        receivers();
        Tracker.screen(getClass().getName());

        if (YoobApplication.gamesHistoryUIManager != null)
            YoobApplication.gamesHistoryUIManager.refreshList();

        ImageView logoView = findViewById(R.id.logo);
        if(logoAnimationManager == null) {
            logoAnimationManager = new LogoAnimationManager(logoView);
        }
        // The animation managers are created once per instance and restarted on every resume;
        // onPause stops them.
        logoAnimationManager.startAnimation();

        if(shimmerAnimationManager == null) {
            shimmerAnimationManager = new ShimmerAnimationManager();
        }
        shimmerAnimationManager.startAnimation();
    }

    /**
     * Returns true and shows a non-cancelable dialog when hasGamesToPlay reports nothing playable
     * in the full games list. Pressing OK runs the check again, so the dialog keeps coming back
     * until games become available; the key listener sends Back to the exit confirmation and
     * returns true, which swallows every other key.
     */
    private boolean checkOfflineGamesBlock() {
        boolean haveOnlineGames = OfflineGamesHelper.hasGamesToPlay(YoobApplication.gamesManager.getAllGamesList());
        if(!haveOnlineGames) {
            offlineModeDialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.title_offline_dialog)
                .setMessage(R.string.message_offline_dialog)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    offlineModeDialog = null;
                    checkOfflineGamesBlock();
                }).show();
            offlineModeDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                }
                return true;
            });
            return true;
        } else {
            return false;
        }
    }

    protected void onPause() {
        super.onPause();
        if(logoAnimationManager != null) {
            logoAnimationManager.stopAnimations();
        }
        if(shimmerAnimationManager != null) {
            shimmerAnimationManager.stopAnimation();
        }
        unregisterReceiver(networkReceiver);
    }

    private void preference() {
        // Loads YoobApplication.preference before any read below.
        YoobApplication.getPreference();

        // Instant apps never increment the launch counter, so they never see the rate-us arrow or
        // any of the popups below.
        if(isInstant) return;

        int appLaunchedCounter = YoobApplication.preference.getInt("startup_counter", 0);
        ++appLaunchedCounter;
        if (RateUsDialog.getEnabled(this)) {
            if (appLaunchedCounter % RATE_US_EACH_SESSIONS == 0) {
                showRateUsArrowAnimation();
            }
        }

        // At most one popup is shown per launch, in this priority: blocking offline dialog,
        // rate-us dialog, premium dialog on eligible sessions for non-premium users, then the ads
        // consent dialog.
        if(checkOfflineGamesBlock()) {
            // we block until we have offline games
        } else if(RateUsManagement.showRateUs(this, true, false, false)) {
            // rate us is shown
        } else if(!InAppBillingHelper.isPremiumStatic() && appLaunchedCounter % IN_APP_PURCHASE_POP_UP_EACH_SESSIONS == 0) {
            new PremiumDialog(this, this).show();
        } else if (YoobApplication.adsManagement != null && YoobApplication.adsManagement.needShowConsent()) {
            YoobApplication.adsManagement.showConsentDialog(this, true, true);
        }

        // The counter is saved after the popups are chosen, so the next launch reads the value
        // this launch just used.
        YoobApplication.preference.putInt("startup_counter", appLaunchedCounter);
        YoobApplication.preference.commit();
    }

    private void showRateUsArrowAnimation() {
        final View rateUsLayout = findViewById(R.id.rate_us_layout);

        // Moves the arrow horizontally from -2 to 15 pixels over 100 ms, reversing forever, which
        // makes it wiggle beside the rate-us layout.
        TranslateAnimation animation = new TranslateAnimation(-2f, 15, 0f, 0f);

        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(100);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());

        rateUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUsManagement.showRateUs(MainActivity.this, true, false, true);
            }
        });

        rateUsLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.arrow_image).startAnimation(animation);
    }

    /**
     * Back never finishes the activity directly; only a confirmed exit dialog calls the
     * framework's onBackPressed.
     */
    public void onBackPressed() {
        ConfirmDialog.gameDialog(new DialogListener() {
            @Override
            public void onPositiveButtonClicked() {
                MainActivity.super.onBackPressed();
            }

            @Override
            public void onNegativeButtonClicked() {
            }

            @Override
            public void onTitleClicked() {
            }
        }, this, null, getString(R.string.exit), getString(R.string.are_you_sure),
                getString(R.string.ok), getString(R.string.cancel));

    }

    /**
     * Listens only for connectivity changes; the receiver forwards them to onNetworkStateChanged.
     */
    private void receivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);
    }

    private void internalNotification() {
        // The flag defaults to true, so the notification job is scheduled once and never again
        // after the false value has been committed.
        if (YoobApplication.preference.getBoolean("first_time_scheduler", true)) {
            JobCenter.scheduleNotification();
            YoobApplication.preference.putBoolean("first_time_scheduler", false);
            YoobApplication.preference.commit();
        }
    }

    /**
     * Parses the calling extras
     */
    private void parseExtras() {
        Intent intent = getIntent();
        if (null == intent) return;
        String gameToStart = intent.getStringExtra(REQUESTED_GAME_EXTRA);

        // if opened from notifications bar
        if (!TextUtils.isEmpty(gameToStart)) {
            Tracker.event("notifications", "auto_open", gameToStart);
            onGameClick(YoobApplication.gamesManager.getBySlug(gameToStart));
        }
    }

    /**
     * Waits 1.5 s and acts only if YoobApplication.isOnline still equals the reported value, so a
     * quick online-offline flip is ignored. When the grid is missing it is built from the online
     * list or the local list depending on connectivity, and then refreshed. Going online dismisses
     * the blocking dialog and starts the offline-games service when it is needed; going offline
     * shows a toast. The banner expands or collapses only when its state differs from the new
     * network state.
     */
    @Override
    public void onNetworkStateChanged(boolean value) {
        new Handler().postDelayed(() -> {
            if (YoobApplication.isOnline == value) {
                if (!YoobApplication.isGridExist()) {
                    YoobApplication.buildGamesGrid(MainActivity.this, new SoftReference<>(
                            YoobApplication.isOnline() ? YoobApplication.gamesManager.getOnlineGamesList()
                                    : YoobApplication.gamesManager.getLocalGamesList()
                    ));
                }

                YoobApplication.refreshGrid();

                if (value) {
                    try {
                        if (offlineModeDialog != null) {
                            offlineModeDialog.dismiss();
                        }
                    } catch (Exception e) {
                        Timber.e(e);
                        Crashlytics.logException(e);
                    }

                    boolean hasOffline = OfflineGamesHelper.isNeedToStartService(MainActivity.this, YoobApplication.gamesManager.getAllGamesList());
                    if (hasOffline) {
                        OfflineGamesHelper.startService(MainActivity.this);
                    }
                } else {
                    Toast.makeText(MainActivity.this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                }

                if (!value && !erlOfflineMode.isExpanded()) {
                    erlOfflineMode.expand();
                } else if (value && erlOfflineMode.isExpanded()) {
                    erlOfflineMode.collapse();
                }
            }
        }, 1500);
    }

    /**
     * The game comes in as a SoftReference, so it is checked for null and for a cleared referent
     * before any use.
     */
    @Override
    public void onGameClick(final SoftReference<Game> game) {
        if (game == null || game.get() == null) return;

        Timber.tag(TAG).i("OnGameClicked: " + game.get().getTitle());

        GeneralUtil.callGC();

        if (YoobApplication.gameActivityListener != null) {
            // Blanks the page of any existing game WebView before the next game's activity starts.
            YoobApplication.gameActivityListener.loadUrl("about:blank");
        }

        // Offline, a game opens only if isGameAvailableOffline reports it as playable; currentGame
        // is set before startActivity so the game screen can read it.
        if (YoobApplication.isOnline || game.get().isGameAvailableOffline(false)) {
            YoobApplication.currentGame = game;
            startActivity(GamesManager.getGameIntent(getBaseContext(), game));
        } else {
            Tracker.event("error", "click", "no connection");
            Toast.makeText(getBaseContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase flow results are handed to the billing helper.
        if (YoobApplication.inAppBillingHelper != null && YoobApplication.inAppBillingHelper.handleOnActivityResult(requestCode, resultCode, data)) {
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing helper created in onCreate; the unregister below is wrapped because
        // onPause has normally unregistered the receiver already.
        if (YoobApplication.inAppBillingHelper != null) {
            YoobApplication.inAppBillingHelper.release();
        }
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgradeClicked() {
        // Starts a purchase only when purchases are available and the user is not yet premium, so
        // repeated taps cannot buy premium twice.
        if(YoobApplication.inAppBillingHelper.areInAppPurchasesAvailable() && !YoobApplication.inAppBillingHelper.isPremium()) {
            YoobApplication.inAppBillingHelper.purchasePremium();
        }
    }
}
