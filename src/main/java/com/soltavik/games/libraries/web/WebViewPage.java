package com.soltavik.games.libraries.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltavik.games.YoobApplication;

import java.lang.reflect.Field;

public class WebViewPage extends WebView implements IGamePage {

    private static final String TAG = "Yoob_WebViewPage";

    public static final String JS_INTERFACE_NAME    = "SuperMegaHOPY";
    public static final String REMOVE_HTML_ADS_JS = "javascript:window.interstitial=1;";

    public WebViewPage(Context context, Activity activity) {
        super(context);
        // JavaScript has to be on for the page scripts and for the snippet run at page start; DOM
        // storage lets pages keep localStorage data.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        // add JS interface
        addJavascriptInterface(YoobApplication.gameJsInterface, JS_INTERFACE_NAME);
        // set web clients
        setWebViewClient(new WebClient());
        setWebChromeClient(new ChromeClient());
    }

    @Override
    public void load(String url, @Nullable String content) {
        // The content argument plays no part here; the page comes from the URL alone.
        loadUrl(url);
    }

    @Override
    public void onHide() {
        // pauseTimers acts on every WebView in the process, not only this one, and resumeTimers
        // undoes it the same way.
        pauseTimers();
    }

    @Override
    public void onShow() {
        resumeTimers();
    }

    @Override
    public void destroyDrawingCache() {
        super.destroyDrawingCache();
        // Passing true also deletes cached files on disk, not just the in-memory cache.
        clearCache(true);
    }

    @Override
    public void onDestroy() {
        // Goes through destroy below, so the static BrowserFrame field is cleared as well.
        destroy();
    }

    private class WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // remove HTML simulated ads
            loadUrl(REMOVE_HTML_ADS_JS, null);
            // The listener is a shared static that may be unset, so every callback here checks it
            // for null first.
            if (YoobApplication.loaderListener != null) {
                YoobApplication.loaderListener.onLoadStarted(url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override = true;
            // compareTo returning 0 means an exact string match, not a prefix.
            if (url.compareTo("api://showInterstitial") == 0) {
                Log.i(TAG, "shouldOverrideUrlLoading: onAdRequested");
                // show an interstitial now, the loader aside
                YoobApplication.adsManagement.show(true);
            } else if (url.contains("play/?g=")) {
                // do not override game plays
                override = false;
                // notify game listener
                if (YoobApplication.loaderListener != null) {
                    // For game play links the listener's answer is final.
                    override = YoobApplication.loaderListener.shouldOverrideUrlLoading(url);
                }
            }
            return override;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only the page itself failing counts; a failed image or script does not.
            if (request.isForMainFrame() && YoobApplication.loaderListener != null) {
                // getDescription gives a CharSequence, hence String.valueOf.
                YoobApplication.loaderListener.onReceivedLoadError(error.getErrorCode(),
                        String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (YoobApplication.loaderListener != null) {
                YoobApplication.loaderListener.onLoadFinished(url);
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (YoobApplication.loaderListener != null) {
                YoobApplication.loaderListener.onProgressChanged(newProgress, false);
            }
        }
    }
    /** BrowserFrame's static config callback, cleared on destroy. */
    private static Field sConfigCallback;

    static {
        // The lookup runs once per class load; where the class or field is absent it throws, the
        // field stays null and destroy skips the clear.
        try {
            Class<?> sClass = Class.forName("android.webkit" + ".BrowserFrame");
            sConfigCallback = sClass.getDeclaredField("sConfigCallback");
            sConfigCallback.setAccessible(true);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Setting the static field to null drops whatever it still referenced once this view is
        // gone; a reflection failure here is rethrown unchecked.
        try {
            if (sConfigCallback != null)
                sConfigCallback.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
