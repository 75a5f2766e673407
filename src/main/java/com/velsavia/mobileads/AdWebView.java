/*
 * Shows ad markup in a web view: HTML loads against a fixed base URL with JavaScript enabled,
 * scrollbars and zoom are turned off, and touches go through a ViewGestureDetector built from the
 * AdUnitConfig. loadUrl passes on only javascript: URLs, and destroy is delayed by one second.
 */
package com.velsavia.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.velsavia.ucx.UcxConfig;

import unnamed.ApiLevel;
import unnamed.HtmlUtils;
import unnamed.UcxLog;

public class AdWebView extends BaseWebView implements ViewGestureDetector.Listener {

    private final ViewGestureDetector gestureDetector;

    public void onReady() {
    }

    @Override
    public void onStart() {
    }

    private void configureView() {
        setHorizontalScrollBarEnabled(false);
        setHorizontalScrollbarOverlay(false);
        setVerticalScrollBarEnabled(false);
        setVerticalScrollbarOverlay(false);
        getSettings().setSupportZoom(false);
    }

    /**
     * Every event reaches the gesture detector, but the listener consumes only move events and
     * only when touch is disabled, so taps still get through while scrolling is blocked. Calling
     * this again replaces the previous listener.
     */
    void installTouchListener(final boolean touchEnabled) {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return (event.getAction() == MotionEvent.ACTION_MOVE && !touchEnabled);
            }
        });
    }

    void loadHtml(String data) {
        loadDataWithBaseURL(UcxConfig.AD_BASE_URL, data, "text/html", "utf-8", null);
    }

    /**
     * Wraps the markup with HtmlUtils.wrap before loading, whereas loadHtml loads it as given.
     */
    void loadEncodedHtml(String html) {
        String decoded = HtmlUtils.wrap(html);
        loadDataWithBaseURL(UcxConfig.AD_BASE_URL, decoded, "text/html", "utf-8", null);
    }

    public void setTouchEnabled(boolean enabled) {
        installTouchListener(enabled);
    }

    public AdWebView(Context context, AdUnitConfig config) {
        super(context);
        configureView();
        getSettings().setJavaScriptEnabled(true);
        gestureDetector = new ViewGestureDetector(context, this, config);
        gestureDetector.setListener(this);
        if (ApiLevel.current().isAtLeast(ApiLevel.ICE_CREAM_SANDWICH)) {
            setPluginsEnabled(true);
        }
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void destroy() {
        // The actual WebView destroy runs one second later from this view's message queue.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdWebView.super.destroy();
            }
        }, 1000);
    }

    @Override
    public void loadUrl(String url) {
        if (url == null) {
            return;
        }
        UcxLog.debug("Loading url");
        // Any other non-null URL is logged and then dropped, so this method never navigates the
        // page.
        if (url.startsWith("javascript:"))
            super.loadUrl(url);
    }

}
