package com.soltavik.games.libraries.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.OvershootInterpolator;

import com.soltavik.games.libraries.userDetails.utils.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Animate our splash screen logo in a cool random order
 * We make sure the animation stops according to the activity stopping or starting
 */
public class LogoAnimationManager {

    // Keep track of all the available animations we can perform
    private static TimeInterpolator [] animationInterpolator = { new AnticipateInterpolator(),
                                                                new OvershootInterpolator(),
                                                                new AnticipateOvershootInterpolator(),
                                                                new BounceInterpolator(),
                                                                new AccelerateDecelerateInterpolator() };
    /**
     * "rotation" is not used as a property name; it selects the combined X and Y turn below. The
     * other strings are View property names passed straight to ObjectAnimator.
     */
    private static String [] animationType = { "rotationX", "rotationY", "rotation", "scale"};
    private static final int MIN_ANIMATION_DURATION = 500;
    private static final int MAX_ANIMATION_DURATION = 3000;
    /**
     * Pause between animation starts, in ms. Durations top out at 3000 and pauses start at 5000,
     * so one animation ends before the next starts, as long as getRandomNumber stays within its
     * bounds.
     */
    private static final int MAX_ANIMATION_TIMEOUT = 10000;
    private static final int MIN_ANIMATION_TIMEOUT = 5000;

    // Our logo and handler to execute the different animations
    private View logo;
    /**
     * Bound to the constructing thread's Looper, so build this manager on the UI thread; the
     * runnable and the animators start there.
     */
    private Handler animationHandler = new Handler();
    /**
     * Reposts itself after every run, so a single post keeps the chain going until stopAnimations
     * removes it.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // Take in mind the view might be recycled or switch to GC, best to check before we proceed
            if (logo == null)
                return;

            // Get a random animation
            AnimatorSet logoAnimation = getRandomObjectAnimator();
            // Set the duration together with the interpolation
            logoAnimation.setDuration(GeneralUtil.getRandomNumber(MIN_ANIMATION_DURATION, MAX_ANIMATION_DURATION));
            // The interpolator instances are static and shared by every manager.
            logoAnimation.setInterpolator(animationInterpolator[GeneralUtil.getRandomFromArr(animationInterpolator.length)]);
            logoAnimation.start();

            // Set the next time to call us
            animationHandler.postDelayed(this, GeneralUtil.getRandomNumber(MIN_ANIMATION_TIMEOUT, MAX_ANIMATION_TIMEOUT));
        }
    };

    // -------------------- Private Functions --------------------\\

    /**
     * Store different animations in the array and randomly pick them
     * @return current animation set to be executed
     */
    private AnimatorSet getRandomObjectAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();

        // At most two animators are ever added.
        List<ObjectAnimator> animatorList = new ArrayList<>(2);
        // Choose a random animation from our list
        String randomAnimation = animationType[GeneralUtil.getRandomFromArr(animationType.length)];
        switch (randomAnimation) {
            // If it was rotation, play a two animations together
            case "rotation":
                // Both axes turn 0→360 together and end where they started.
                animatorList.add(ObjectAnimator.ofFloat(logo, "rotationX", 0f, 360f));
                animatorList.add(ObjectAnimator.ofFloat(logo, "rotationY", 0f, 360f));
                break;
            case "scale":
                // Grows to 1.5x and returns to 1, so the logo's size is unchanged afterwards.
                animatorList.add(ObjectAnimator.ofFloat(logo, "scaleX", 1f, 1.5f, 1));
                animatorList.add(ObjectAnimator.ofFloat(logo, "scaleY", 1f, 1.5f, 1));
                break;
            default:
                animatorList.add(ObjectAnimator.ofFloat(logo, randomAnimation, 0f, 360f));
        }

        animatorSet.playTogether(animatorList.toArray(new ObjectAnimator[animatorList.size()]));
        return animatorSet;
    }

    // -------------------- Public Functions --------------------\\

    public LogoAnimationManager(View logo) {
        this.logo = logo;
    }

    /**
     * Start the animation on the logo
     */
    public void startAnimation() {
        if (animationHandler == null || animationRunnable == null)
            return;

        // Check if we already have animations running to avoid over-lapping
        stopAnimations();
        // The first animation waits a full 5–10 s pause rather than starting immediately.
        animationHandler.postDelayed(animationRunnable, GeneralUtil.getRandomNumber(MIN_ANIMATION_TIMEOUT, MAX_ANIMATION_TIMEOUT));
    }

    /**
     * When our activity is finished, we need to pause the animation
     */
    public void stopAnimations() {
        // Removes only the pending next run; an AnimatorSet already started still plays to its
        // end.
        if (animationHandler != null && animationRunnable != null)
            animationHandler.removeCallbacks(animationRunnable);
    }

}
