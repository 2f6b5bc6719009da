/*
 * Runs posted Runnables one after another on its own background thread, which the constructor
 * starts; quit stops that thread.
 */
package com.soltavik.games.libraries.background;

import android.os.Handler;
import android.os.HandlerThread;

public class LooperHelper {
    private HandlerThread thread;
    private Handler       handler;

    public LooperHelper(String tag) {
        thread  = new HandlerThread(tag);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public boolean isAlive() {
        return thread.isAlive();
    }

    public void post(Runnable handler) {
        this.handler.post(handler);
    }

    /**
     * After quit the handler is null, so a later post throws NullPointerException.
     */
    public void quit() {
        thread.quit();
        handler = null;
    }
}
