/*
 * Holds one ad unit's request settings, set by the app, and the ad facts from the last server
 * answer. setResponse fills width, height, the click, impression and failover URLs and the refresh
 * time from the answer's headers. cleanup clears all of those except the refresh time. The user
 * agent is fixed when the object is built and never changes.
 */
package com.velsavia.mobileads;

import android.content.Context;
import android.webkit.WebSettings;

import org.apache.http.HttpResponse;

import unnamed.HeaderUtils;
import unnamed.ResponseHeader;

/**
 * One ad unit's settings and what the last server answer said about its ad: size in dips, click,
 * impression and failover URLs, and the refresh time in milliseconds (the value the controller
 * schedules reloads with and backs off).
 */
public class AdUnitConfig {

    /**
     * Used until an answer or setRefreshTimeMillis replaces it: 60000 ms, one minute.
     */
    private static final int DEFAULT_REFRESH_TIME_MILLIS = 60000;

    private final String userAgent;
    private String adUnitId;
    private String keyword;
    private String adTypes;
    private int adPosition;
    private String customTag;
    private int refreshInterval;
    private Integer adCount;
    private String adFormat = "banner";
    private String contentUrl;
    /**
     * Set by the app; the width and height below are the server's, and only those are reset by
     * cleanup.
     */
    private int adWidth;
    /**
     * Starts at the default and is overwritten by each setResponse and each setRefreshTimeMillis.
     */
    private int refreshTimeMillis = DEFAULT_REFRESH_TIME_MILLIS;
    private int width;
    private int height;
    private String clickTrackingUrl;
    private String impressionTrackingUrl;
    private String failoverUrl;

    public AdUnitConfig(Context context) {
        String agent;
        try {
            // If the WebView user agent cannot be read, the JVM's http.agent property is taken
            // instead; it may be null, and the field keeps whatever came out.
            agent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            agent = System.getProperty("http.agent");
        }
        userAgent = agent;
    }

    /**
     * Takes what the answer's headers carry; a header that is missing clears its value. A refresh
     * time is given in seconds.
     */
    void setResponse(HttpResponse response) {
        // A missing size header becomes the fallback of 0 passed in here, so an answer without a
        // size leaves width and height at 0.
        width = HeaderUtils.extractIntHeader(response, ResponseHeader.WIDTH, 0);
        height = HeaderUtils.extractIntHeader(response, ResponseHeader.HEIGHT, 0);
        clickTrackingUrl = HeaderUtils.extractHeader(response, ResponseHeader.CLICK_TRACKING_URL);
        impressionTrackingUrl = HeaderUtils.extractHeader(response, ResponseHeader.IMPRESSION_URL);
        failoverUrl = HeaderUtils.extractHeader(response, ResponseHeader.FAILOVER_URL);
        // The header is in seconds: a value of 30 gives 30000 ms, and a missing header gives 0,
        // replacing the earlier refresh time.
        refreshTimeMillis = HeaderUtils.extractIntHeader(response, ResponseHeader.REFRESH_TIME, 0) * 1000;
    }

    /**
     * Forgets the last answer.
     */
    void cleanup() {
        // refreshTimeMillis is left alone, so the last answer's refresh time outlives cleanup.
        width = 0;
        height = 0;
        clickTrackingUrl = null;
        impressionTrackingUrl = null;
        failoverUrl = null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getAdTypes() {
        return adTypes;
    }

    public void setAdTypes(String adTypes) {
        this.adTypes = adTypes;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    public String getCustomTag() {
        return customTag;
    }

    public void setCustomTag(String customTag) {
        this.customTag = customTag;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public Integer getAdCount() {
        return adCount;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(int adWidth) {
        this.adWidth = adWidth;
    }

    public int getRefreshTimeMillis() {
        return refreshTimeMillis;
    }

    /**
     * Takes milliseconds, not the seconds the header carries.
     */
    public void setRefreshTimeMillis(int refreshTimeMillis) {
        this.refreshTimeMillis = refreshTimeMillis;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getClickTrackingUrl() {
        return clickTrackingUrl;
    }

    public String getImpressionTrackingUrl() {
        return impressionTrackingUrl;
    }

    public String getFailoverUrl() {
        return failoverUrl;
    }

    public void setFailoverUrl(String failoverUrl) {
        this.failoverUrl = failoverUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
