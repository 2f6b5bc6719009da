package com.soltavik.games;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.activities.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone's launcher would: the splash, then the main looper with the app's background threads,
 * until the main screen is started.
 */
public class AppRun {

    private static final long TIMEOUT_MS = 60000;

    /** Launches the splash and returns the intent it starts the main screen with, or null. */
    public static Intent launchSplash(Intent launch) throws InterruptedException {
        Robolectric.buildActivity(SplashScreen.class, launch).setup();
        return runUntilStarted(MainActivity.class.getName());
    }

    /** Launches the splash with the launcher's intent and opens the main screen it starts; null when none starts. */
    public static MainActivity launchToMain() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = launchSplash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        if (main == null) {
            return null;
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        runFor(2000);
        return activity;
    }

    /** Runs the main looper until an activity of that class starts; returns its intent, or null on time-out. */
    public static Intent runUntilStarted(String className) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && className.equals(started.getComponent().getClassName())) {
                return started;
            }
            runFor(100);
        }
        return null;
    }

    /** Runs the main looper's clock forward while the app's background threads work in real time. */
    public static void runFor(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Stores the launch counter that MainActivity reads and counts on from. */
    public static void setLaunches(int launches) {
        YoobApplication.preference.putInt("startup_counter", launches);
        YoobApplication.preference.commit();
    }
}
