// Stand-in for the IAB Open Measurement SDK (not served by any registry): adsession.AdSessionContext,
// only the members this app calls.
package com.iab.omid.library.vpon.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
    final Partner partner;
    final WebView webView;
    final List<VerificationScriptResource> resources;

    private AdSessionContext(Partner partner, WebView webView, List<VerificationScriptResource> resources) {
        this.partner = partner;
        this.webView = webView;
        this.resources = resources;
    }

    /**
     * The OM script text, content URL and custom reference data are dropped here; the real SDK
     * keeps them in the context.
     */
    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<VerificationScriptResource> verificationScriptResources, String contentUrl, String customReferenceData) {
        if (partner == null || omidJsScriptContent == null || verificationScriptResources == null) {
            throw new IllegalArgumentException("Partner, OM script and verification resources are required");
        }
        return new AdSessionContext(partner, null, new ArrayList<>(verificationScriptResources));
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl,
            String customReferenceData) {
        if (partner == null || webView == null) throw new IllegalArgumentException("Partner and WebView are required");
        return new AdSessionContext(partner, webView, new ArrayList<>());
    }
}
