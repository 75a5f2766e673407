package com.velsavia.mobileads;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView the SDK's ad views build on.
 */
public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
    }

    /**
     * Browser plugins were removed from WebView in API 18, so there is nothing left to switch on
     * the hosts this SDK builds for.
     */
    protected void setPluginsEnabled(boolean enabled) {
    }
}
