/*
 * Routes every navigation of a banner's web view: MRAID URLs become commands, and other URLs count
 * as clicks and go to an outside app. The same object also serves as the commands' host and
 * display controller. It hides the banner on close and sends errors back into the page's script.
 */
package com.velsavia.mobileads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import unnamed.UcxLog;

/**
 * Handles the URLs a banner's creative opens: "mraid://command?params" runs that MRAID command;
 * any other URL is the user's click, tracked and opened in the browser.
 */
class AdWebViewClient extends WebViewClient implements CommandHost, CommandHost.DisplayController {

    private final AdController controller;
    private final AdWebView webView;

    AdWebViewClient(AdController controller, AdWebView webView) {
        this.controller = controller;
        this.webView = webView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if ("mraid".equals(uri.getScheme())) {
            Map<String, String> params = new HashMap<>();
            // For a repeated parameter name, only its first value is kept.
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
            // The URL's host is the command name; an unknown name yields null and is dropped.
            MraidCommand command = MraidCommandType.create(uri.getHost(), params, this);
            if (command != null) {
                command.execute();
            }
            // Returning true keeps the WebView from loading the mraid URL itself.
            return true;
        }
        // The click is tracked before the open is tried, so it counts even when no app can take
        // the URL.
        controller.trackClick();
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the view's context is not an
            // Activity.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            UcxLog.debug("No activity to open the click URL " + url);
        }
        return true;
    }

    @Override
    public DisplayController getDisplayController() {
        return this;
    }

    /**
     * A banner closes by hiding its ad.
     */
    @Override
    public void close() {
        webView.setVisibility(View.GONE);
    }

    @Override
    public void notifyError(MraidCommandType.Command command, String message) {
        // JSONObject.quote turns the name and message into quoted, escaped script strings.
        webView.loadUrl("javascript:window.mraidbridge.notifyErrorEvent(" + JSONObject.quote(command.jsName)
                + "," + JSONObject.quote(message) + ");");
    }
}
