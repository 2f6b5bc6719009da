package com.soltavik.games.libraries.web;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.web.jsInterface.XwalkJSMobileInterface;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class XwalkPage extends XWalkView implements IGamePage {

    private static final String TAG = "Yoob_XwalkPage";

    public static final String CACHE_DIRECTORY = "xwalkCache";
    public static final String JS_INTERFACE_NAME    = "SuperMegaHOPY";
    public static final String REMOVE_HTML_ADS_JS = "javascript:window.interstitial=1;";

    public XwalkPage(Context context, Activity activity) {
        super(context, activity);
        // XWalkPreferences are static, so these values apply beyond this one view.
        XWalkPreferences.setValue("support-multiple-windows", false);
        XWalkPreferences.setValue("javascript-can-open-window", false);
        XWalkPreferences.setValue("allow-universal-access-from-file", true);
        // set custom resource client
        setResourceClient(new ResourceClient(this));
        // add JS interface
        addJavascriptInterface(new XwalkJSMobileInterface(), JS_INTERFACE_NAME);
    }

    private class ResourceClient extends XWalkResourceClient {

        public ResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
            // remove HTML simulated ads
            load(REMOVE_HTML_ADS_JS, null);
            // The listener is a shared static that may be unset, so each callback checks it first.
            if (YoobApplication.loaderListener != null) {
                YoobApplication.loaderListener.onLoadStarted(url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            boolean override = false;
            if (!url.startsWith("http://localhost") && !url.startsWith("http://127.0.0.1")) {
                override = true;
                // Here the ads manager is asked to load, where WebViewPage calls show.
                if (url.compareTo("api://showInterstitial") == 0) {
                    Log.i(TAG, "shouldOverrideUrlLoading: onAdRequested");
                    // send notification to show interstitial
                    YoobApplication.adsManagement.load("GameActivity_Advertising", true, true);
                } else if (url.contains("play/?g=")) {
                    // do not override game plays
                    override = false;
                    // notify game listener
                    if (YoobApplication.loaderListener != null) {
                        override = YoobApplication.loaderListener.shouldOverrideUrlLoading(url);
                    }
                }
            }
            return override;
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            if (YoobApplication.loaderListener != null) {
                YoobApplication.loaderListener.onLoadFinished(url);
            }
        }

        @Override
        public void onProgressChanged(XWalkView view, int progressInPercent) {
            if (YoobApplication.loaderListener != null) {
                YoobApplication.loaderListener.onProgressChanged(progressInPercent, false);
            }
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            // Unlike WebViewPage, every error is forwarded with no main-frame filter, and
            // Crosswalk supplies the code, description and failing URL directly.
            if (YoobApplication.loaderListener != null) {
                YoobApplication.loaderListener.onReceivedLoadError(errorCode, description, failingUrl);
            }
        }
    }
}
