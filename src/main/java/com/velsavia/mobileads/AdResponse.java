package com.velsavia.mobileads;

import com.velsavia.ucx.UcxErrorCode;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

import unnamed.HeaderUtils;
import unnamed.ResponseHeader;

/**
 * One ad answer: its type and markup. Size, tracking, failover and refresh time went to the
 * controller's AdUnitConfig with the headers.
 */
public class AdResponse {

    private AdController controller;
    private final String adType;
    private final String html;

    private AdResponse(AdController controller, String adType, String html) {
        this.controller = controller;
        this.adType = adType;
        this.html = html;
    }

    static AdResponse create(HttpResponse response, AdController controller) throws IOException {
        String adType = HeaderUtils.extractHeader(response, ResponseHeader.AD_TYPE);
        return new AdResponse(controller, adType, EntityUtils.toString(response.getEntity(), "UTF-8"));
    }

    /**
     * Shows the markup in an AdWebView at the server's size, counts the impression and schedules
     * the refresh. An answer without markup is a failed load, which tries the failover URL.
     */
    void deliver() {
        if (html == null || html.trim().isEmpty()) {
            controller.onLoadFailed(UcxErrorCode.UNSPECIFIED);
            return;
        }
        AdWebView webView = new AdWebView(controller.getListener().getContext(), controller.getAdUnitConfig());
        webView.setWebViewClient(new AdWebViewClient(controller, webView));
        webView.setTouchEnabled(false);
        webView.loadHtml(html);
        AdController.markVisible(webView);
        controller.showAdView(webView);
        controller.clearLoading();
        controller.trackImpression();
        controller.scheduleRefresh();
    }

    void release() {
        controller = null;
    }

    public String getAdType() {
        return adType;
    }
}
