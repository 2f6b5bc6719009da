package com.soltavik.games.libraries.ui.animation;

import android.os.Handler;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.userDetails.utils.GeneralUtil;

/**
 * Controls the shimmer animation
 */
public class ShimmerAnimationManager {

    // We hold all of our animations time here, we want it as random as we can
    private static final int MAX_ANIMATION_TIMEOUT = 12000;
    /**
     * Pause between later shimmers, in ms; the first one waits INITIAL_ANIMATION_TIMEOUT instead.
     */
    private static final int MIN_ANIMATION_TIMEOUT = 9000;
    private static final int INITIAL_ANIMATION_TIMEOUT = 3000;

    // We run the animation queue
    private Handler animationHandler = new Handler();
    /**
     * The chain continues only while the grid exists and startShimmerAnimation returns true.
     * Otherwise it stops until startAnimation is called again.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // If grid is not available, ignore
            if (YoobApplication.gamesGrid == null)
                return;

            // If we have a grid, make it start the shimmering animation for one of its elements
            if (YoobApplication.gamesGrid.startShimmerAnimation())
                animationHandler.postDelayed(this, GeneralUtil.getRandomNumber(MIN_ANIMATION_TIMEOUT, MAX_ANIMATION_TIMEOUT));
        }
    };

    /**
     * Start the animation
     */
    public void startAnimation() {
        // Safe to call repeatedly: pending runs are removed before posting, so only one chain
        // exists.
        if (animationHandler == null || animationRunnable == null)
            return;

        // On starting the animation, we stop the current one and start a new one
        stopAnimation();
        // The first animation uses a shorter timeout
        animationHandler.postDelayed(animationRunnable, INITIAL_ANIMATION_TIMEOUT);
    }

    /**
     * Stop the animation
     */
    public void stopAnimation() {
        if (animationHandler != null && animationRunnable != null)
            animationHandler.removeCallbacks(animationRunnable);
    }

}
