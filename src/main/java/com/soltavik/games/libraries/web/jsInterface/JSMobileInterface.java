/*
 * Methods that page JavaScript in an Android WebView can call, exposed through the
 * JavascriptInterface annotation, that report game lifecycle events. Each no-argument overload
 * passes nulls to its two-argument form, so both log through one place. The event methods that
 * want an ad call showAd(), which delegates to showAd(String, String). That method is the only one
 * that reaches YoobApplication.adsManagement.
 */
package com.soltavik.games.libraries.web.jsInterface;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.soltavik.games.YoobApplication;

/**
 * Bridge for page JavaScript. The p, c, l and f arguments are only logged. gameover, stopped,
 * paused, resume and levelup each ask for an interstitial; the other calls only log.
 */
public class JSMobileInterface {
	private static final String TAG = "Yoob_JsMobileInterface";
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showAd(String p, String c) {
		Log.i(TAG, "showAd");
		// Both arguments are ignored; every call asks for an interstitial now, the loader aside.
		YoobApplication.adsManagement.show(true);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showAd() {
		// Logging after the delegate call means one no-argument call writes "showAd" twice: first
		// inside showAd(String, String), then here.
		showAd(null, null);
		Log.i(TAG, "showAd");
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void redirect(String url) {
		Log.i(TAG, "redirect: " + url);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showLeaderBoard(String p, String f) {
		Log.i(TAG, "showLeaderBoard: " + p + ", f: " + f);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showLeaderBoard() {
		// Null arguments appear as the text "null" in the log line, because Java string
		// concatenation renders a null reference that way.
		showLeaderBoard(null, null);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void gameover(String p, String c) {
		Log.i(TAG, "gameover: " + p + ", c: " + c);
		// With this call, gameover() logs "gameover: null, c: null", then "showAd" twice, and
		// makes one adsManagement.show(true) request.
		showAd();
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void gameover() {
		gameover(null, null);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void started(String p, String c) {
		Log.i(TAG, "started: " + p + ", c: " + c);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void started() {
		started(null, null);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void stopped(String p, String c) {
		Log.i(TAG, "stopped: " + p + ", c: " + c);
		// Same path as gameover: one log line for the event, two "showAd" lines, one show(true).
		showAd();
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void stopped() {
		stopped(null, null);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void paused(String p, String c) {
		Log.i(TAG, "paused: " + p + ", c: " + c);
		showAd();
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void paused() {
		paused(null, null);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void resume(String p, String c) {
		Log.i(TAG, "resume: " + p + ", c: " + c);
		showAd();
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void resume() {
		resume(null, null);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void levelup(String l, String c) {
		Log.i(TAG, "levelup: " + l + ", c: " + c);
		// Each levelup triggers the ad request, so a page that raises several level-ups in a row
		// asks for one ad per call.
		showAd();
	}
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void levelup() {
		levelup(null, null);
	}
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void scored(int score) {
		// A score only goes to the log here; nothing else reads it.
		Log.i(TAG, "scored: " + score);
	}
}
