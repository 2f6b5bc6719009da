/*
 * The same JavaScript bridge as the WebView version, but annotated with org.xwalk.core's
 * JavascriptInterface so the xwalk runtime can expose it. Event names, overloads and logging match
 * method for method. showAd(String, String) differs: it calls adsManagement.load with a fixed
 * "GameActivity_Advertising" key and two true flags instead of show(true). gameover, stopped,
 * paused, resume and levelup reach that load call through showAd().
 */
package com.soltavik.games.libraries.web.jsInterface;

import android.util.Log;

import com.soltavik.games.YoobApplication;

import org.xwalk.core.JavascriptInterface;

public class XwalkJSMobileInterface {
	/**
	 * This tag is the same as JSMobileInterface's, so the log tag alone does not show which bridge
	 * wrote a line.
	 */
	private static final String TAG = "Yoob_JsMobileInterface";
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showAd(String p, String c) {
		Log.i(TAG, "showAd");
		// Both arguments are ignored, so every path into this method makes the same load request.
		YoobApplication.adsManagement.load("GameActivity_Advertising", true, true);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void showAd() {
		// The log comes after delegating, so each no-argument call writes "showAd" twice.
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
		showLeaderBoard(null, null);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void gameover(String p, String c) {
		Log.i(TAG, "gameover: " + p + ", c: " + c);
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
		// Scores are only logged; no ad or other call follows.
		Log.i(TAG, "scored: " + score);
	}

}
