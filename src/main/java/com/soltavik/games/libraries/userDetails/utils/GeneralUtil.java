package com.soltavik.games.libraries.userDetails.utils;

import android.graphics.Rect;
import android.view.View;

import java.util.Random;

public class GeneralUtil {

    private static final Random random = new Random();

    public static void callGC() {
        System.gc();
    }

    /**
     * Both ends can come out, e.g. (2, 4) gives 2, 3 or 4.
     */
    public static int getRandomNumber(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /**
     * A random index below length.
     */
    public static int getRandomFromArr(int length) {
        return random.nextInt(length);
    }

    /**
     * True when the view is shown and some part of it lies inside the window.
     */
    public static boolean isViewVisibleOnScreen(View view) {
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }
}
