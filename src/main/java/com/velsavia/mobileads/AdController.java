/*
 * Drives one banner ad slot. It builds a request URL from device info, consent strings read from
 * default shared preferences, location and the AdUnitConfig, then hands that URL to a LoadResult
 * that fetches the ad, and it places the result into the listener, which also serves as the
 * container view. The load path runs loadAdNow, ClientIdentifier.fetch, ReloadTask.onFetched,
 * buildRequestUrl, loadUrl and fetchAd, and failures come back through onLoadFailed, which tries a
 * failover URL before onAdFailed. A Handler posts the reload Runnable for timed refreshes, gated
 * by started, refreshEnabled and refreshRequested, while click and impression pings each run on
 * their own thread.
 */
package com.velsavia.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branelin.common.Branelin;
import com.velsavia.ucx.UcxErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

import unnamed.ClientIdentifier;
import unnamed.DisplayUtils;
import unnamed.HttpClientFactory;
import unnamed.LoadResultFactory;
import unnamed.LocationHelper;
import unnamed.UcxLog;

public class AdController {

    private static final FrameLayout.LayoutParams CENTERED_LAYOUT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    /**
     * Static and weak-keyed, so it is shared by every controller and an entry does not keep its
     * view alive; isVisible only checks whether a key is present.
     */
    private static WeakHashMap<View, Boolean> visibleViews = new WeakHashMap<>();
    private final Context context;
    private final DeviceInfo deviceInfo;
    private Map<String, Object> targetingMap = new HashMap<>();
    private String extraParams;
    private String tcString;
    private String usPrivacyString;
    private AdUnitConfig adUnitConfig;
    private Location location;
    private String adUrl;
    private int gdprApplies;
    private int policyVersion;
    private boolean loading;
    private boolean nonPersonalized;
    /**
     * refreshEnabled is the live state, while refreshRequested keeps the wanted state across
     * refreshPaused and refreshIfEnabled, so resuming restores whatever was on before the pause.
     */
    private boolean refreshEnabled = true;
    private boolean refreshRequested = true;
    private boolean destroyed;
    private double screenDiagonal;
    private ClientIdentifier.FetchListener refreshListener;
    /**
     * Set by the first loadAdNow; until then setRefreshing records the flag but neither schedules
     * a reload nor logs.
     */
    private boolean started;
    private AdListener listener;
    private LoadResult adRequestListener;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * this controller, and both view changes and reloads run there.
     */
    private Handler handler;

    private final Runnable reloadRunnable;

    /**
     * Falls back to wrap-content, centered params unless the view was marked visible and both
     * configured sizes are positive; sizes are dips and are converted to pixels.
     */
    private FrameLayout.LayoutParams buildLayoutParams(View view) {
        int width = adUnitConfig.getWidth();
        int height = adUnitConfig.getHeight();
        if (!isVisible(view) || width <= 0 || height <= 0) {
            return CENTERED_LAYOUT_PARAMS;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(DisplayUtils.dipsToPixels(width, context), DisplayUtils.dipsToPixels(height, context), Gravity.CENTER);
        return layoutParams;
    }

    /**
     * Reapplies every current field to deviceInfo on each call, so values changed through the
     * setters appear in the next request; both the refresh path and loadAd use it.
     */
    String buildRequestUrl() {
        return deviceInfo
                .withAdUnitId(adUnitConfig.getAdUnitId())
                .withKeyword(adUnitConfig.getKeyword())
                .withGdprConsent(gdprApplies, tcString, policyVersion)
                .withUsPrivacy(usPrivacyString)
                .withExtraParams(extraParams)
                .withLocation(location)
                .withAdTypes(adUnitConfig.getAdTypes())
                .withAdPosition(adUnitConfig.getAdPosition())
                .withCustomTag(adUnitConfig.getCustomTag())
                .withRefreshInterval(adUnitConfig.getRefreshInterval())
                .withScreenInfo(screenDiagonal, isTelevision())
                .buildUrl(getNonPersonalizedFlag());
    }

    AdUnitConfig getAdUnitConfig() {
        return adUnitConfig;
    }

    public int getRefreshRate(){
        return adUnitConfig.getRefreshTimeMillis();
    }

    Integer getAdCount() {
        return adUnitConfig.getAdCount();
    }

    public String getAdFormat() {
        return adUnitConfig.getAdFormat();
    }

    /**
     * Clearing loading first lets the load go ahead even if an earlier request never reported
     * back, since loadUrl drops calls while loading is set.
     */
    void resumeAd() {
        clearLoading();
        loadAdNow();
    }
    public void setAdPosition(int adPosition){
        adUnitConfig.setAdPosition(adPosition);
    }

    @Deprecated
    void setRefreshTimeMillis(int refreshTimeMillis){
        adUnitConfig.setRefreshTimeMillis(refreshTimeMillis);
    }
    public void setAdWidth(int adWidth) {
        adUnitConfig.setAdWidth(adWidth);
    }


    /**
     * Forwards the timeout to the request listener; after destroy that listener is null and the
     * call does nothing.
     */
    public void notifyAdSize(int timeoutMillis) {
        if (adRequestListener != null) {
            adRequestListener.setTimeoutMillis(timeoutMillis);
        }
    }
    public void setAdUnitTag(String tag) {
        adUnitConfig.setCustomTag(tag);
    }

    protected static void markVisible(View view) {
        visibleViews.put(view, true);
    }

    /**
     * Repeat calls return at once. Afterwards adRequestListener and listener are null, so fetchAd
     * and notifyAdSize become no-ops.
     */
    void destroy() {
        if (destroyed) {
            return;
        }
        setRefreshing(false);
        cancelRefresh();
        adRequestListener.destroy();
        adRequestListener = null;
        adUnitConfig.cleanup();
        listener = null;
        destroyed = true;
    }

    /**
     * Only the two lowest bits are read and higher bits are ignored. Example: flags 3 stores
     * "[1,2]", flags 2 stores "[2]" and flags 0 stores "[]".
     */
    public void setAdTypeFlags(int flags){
        JSONArray array = new JSONArray();
        if ((flags & 1) != 0) {
            array.put(1);
        }
        if ((flags & 2) != 0) {
            array.put(2);
        }
        adUnitConfig.setAdTypes(array.toString());
    }

    public void setCustomTag(String tag) {
        adUnitConfig.setCustomTag(tag);
    }

    public void setUserAgent(String userAgent){
        extraParams = userAgent;
    }

    public void setContentUrl(String contentUrl){
        adUnitConfig.setContentUrl(contentUrl);
    }

    /**
     * An absent key yields ""; if reading throws, the field keeps its current value.
     */
    private void readUsPrivacy(Context context) {
        try {
            String usPrivacyKey = "IABUSPrivacy_String";
            usPrivacyString = PreferenceManager.getDefaultSharedPreferences(context).getString(usPrivacyKey, "");
        } catch (Exception e) {
        }
    }


    /**
     * Turning refresh on schedules a reload only after loadAdNow has run, while turning it off
     * cancels any pending reload whether or not started is set. The debug line appears only when
     * started and the value actually changes.
     */
    private void setRefreshing(boolean enabled) {
        if (started && refreshEnabled != enabled) {
            String status = enabled ? "enabled" : "disabled";
            String id = adUnitConfig != null ? adUnitConfig.getAdUnitId() : null;
            UcxLog.debug("Refresh " + status + " for ad unit (" + id + ").");
        }

        refreshEnabled = enabled;

        if (started && enabled) {
            scheduleRefresh();
        } else if (!enabled) {
            cancelRefresh();
        }
    }

    public void setRefreshInterval(int interval) {
        adUnitConfig.setRefreshInterval(interval);
    }

    @Deprecated
    public void setKeyword(String keyword) {
        adUnitConfig.setKeyword(keyword);
    }

    private static boolean isVisible(View view) {
        return visibleViews.get(view) != null;
    }

    public void setConsentData(int gdprApplies, String tcString, int policyVersion) {
        this.gdprApplies = gdprApplies;
        this.tcString = tcString;
        this.policyVersion = policyVersion;
    }

    /**
     * loading is cleared first, because loadUrl would otherwise reject the failover request. A
     * null code is logged as an empty string. Since loadUrl clears the failover URL before
     * fetching, a second failure falls through to onAdFailed with NO_FILL unless the config has
     * been given a new failover URL in between.
     */
    void onLoadFailed(UcxErrorCode errorCode) {
        loading = false;
        String code = errorCode == null ? "" : errorCode.toString();
        UcxLog.error("ErrorCode: " + code);
        if (adUnitConfig.getFailoverUrl() != null) {
            UcxLog.debug("Loading failover url: " + adUnitConfig.getFailoverUrl());
            loadUrl(adUnitConfig.getFailoverUrl());
        } else {
            onAdFailed(UcxErrorCode.NO_FILL);
        }
    }

    /**
     * Missing keys give "" for the TC string and -1 for both integers. These values are read once,
     * in the constructor, and a later setConsentData replaces them.
     */
    private void readGdprConsent(Context context) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String consentKey = "IABTCF_TCString";
            tcString = preferences.getString(consentKey, "");
            String policyKey = "IABTCF_PolicyVersion";
            policyVersion = preferences.getInt(policyKey, -1);
            String applicableKey = "IABTCF_gdprApplies";
            gdprApplies = preferences.getInt(applicableKey, -1);
        } catch (Exception e) {
        }
    }

    /**
     * A null URL is ignored, and a call made while another load is pending is dropped, with the
     * warning logged only when the ad unit ID is set. loading stays true until onLoadFailed,
     * onAdFailed, clearLoading or resumeAd resets it.
     */
    void loadUrl(String url) {
        if (url == null) {
            return;
        }
        UcxLog.debug("Loading url");
        if (loading) {
            if (adUnitConfig.getAdUnitId() != null) {
                UcxLog.warn("Already loading an ad for " + adUnitConfig.getAdUnitId() + ", wait to finish.");
            }
            return;
        }
        adUrl = url;
        adUnitConfig.setFailoverUrl(null);
        loading = true;
        fetchAd(adUrl);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setNonPersonalized(boolean value) {
        nonPersonalized = value;
    }

    /**
     * Posted to the handler so the view work runs on the handler's thread. The container is
     * emptied first so it holds only the new ad, and nothing happens once destroy has cleared the
     * listener.
     */
    void showAdView(final View view) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup adView = getListener();
                if (adView == null) {
                    return;
                }
                adView.removeAllViews();
                adView.addView(view, buildLayoutParams(view));
            }
        });
    }

    /**
     * Builds the same URL as the refresh path but passes it to the callback instead of loading it,
     * and it changes neither loading nor started. A null callback is ignored, and a null ad unit
     * ID gives onLoaded(null).
     */
    public void loadAd(final LoadCallback callback) {
        if (callback == null) {
            return;
        }
        if (adUnitConfig.getAdUnitId() == null) {
            UcxLog.debug("Can't load an ad in this ad view because the ad unit ID is null. Did you forget to call setAdUnitId()?");
            callback.onLoaded(null);
            return;
        }
        // A missing location is filled from the last known one, and that value is then reused for
        // later requests.
        if (location == null) {
            location = LocationHelper.getLastKnownLocation(context, Branelin.getLocationPrecision(), Branelin.getLocationAwareness());
        }
        ClientIdentifier.fetch(context, new ClientIdentifier.FetchListener() {
            @Override
            public void onFetched() {
                String requestUrl = buildRequestUrl();
                callback.onLoaded(requestUrl);
            }
        });
    }

    /**
     * Clears the loading flag and schedules the next refresh before notifying the listener.
     */
    void onAdFailed(UcxErrorCode errCode) {
        UcxLog.warn("Ad failed to load.");
        clearLoading();
        scheduleRefresh();
        getListener().onAdFailed(errCode);
    }

    void fetchAd(String url) {
        if (adRequestListener != null) {
            adRequestListener.load(url);
        }
    }

    /**
     * Stores a copy, so later changes to the caller's map have no effect; null becomes an empty
     * map.
     */
    void setTargeting(Map<String, Object> targeting) {
        targetingMap = targeting != null ? new HashMap<>(targeting) : new HashMap<>();
    }

    void handleResponse(HttpResponse response) {
        adUnitConfig.setResponse(response);
    }

    void setRefreshEnabled(boolean enabled) {
        refreshRequested = enabled;
        setRefreshing(enabled);
    }

    /**
     * adUnitConfig must exist before LoadResultFactory.create because it supplies the user agent.
     * The consent and US privacy values are read last, from default shared preferences.
     */
    public AdController(Context context, AdListener listener) {
        this.context = context;
        this.listener = listener;
        deviceInfo = new DeviceInfo(context);
        screenDiagonal = computeScreenDiagonal();
        adUnitConfig = new AdUnitConfig(context);
        adRequestListener = LoadResultFactory.create(this, adUnitConfig.getUserAgent());
        refreshListener = new ReloadTask();
        ClientIdentifier.initialize(context);
        reloadRunnable = new Runnable() {
            @Override
            public void run() {
                loadAdNow();
            }
        };
        handler = new Handler();
        readUsPrivacy(context);
        readGdprConsent(context);
    }

    private void cancelRefresh() {
        handler.removeCallbacks(reloadRunnable);
    }

    /**
     * Pixels divided by dots per inch give inches on each axis, and the diagonal follows from
     * Pythagoras. Example: 1080 by 1920 pixels at 480 dpi gives 2.25 and 4 inches, so sqrt(5.0625
     * + 16) is about 4.59.
     */
    private double computeScreenDiagonal() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float yinch = metrics.heightPixels / metrics.ydpi;
        float xinch = metrics.widthPixels / metrics.xdpi;
        return Math.sqrt(xinch * xinch + yinch * yinch);
    }

    private String getNonPersonalizedFlag() {
        return nonPersonalized ? AdListener.NON_PERSONALIZED : AdListener.PERSONALIZED;
    }

    private boolean isTelevision() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    private boolean hasNetworkAccess() {
        String network = "android.permission.ACCESS_NETWORK_STATE";
        // Without the permission the state can't be checked, so connectivity is assumed.
        if (context.checkCallingOrSelfPermission(network) == PackageManager.PERMISSION_DENIED) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Restores the state saved by refreshPaused or set by setRefreshEnabled; that state starts as
     * on.
     */
    void refreshIfEnabled() {
        setRefreshing(refreshRequested);
    }

    public String getAdUnitId(){
        return adUnitConfig.getAdUnitId();
    }

    public int getAdCountValue(){
        return adUnitConfig.getWidth();
    }

    public boolean isRefreshEnabled(){
        return refreshEnabled;
    }

    public String getBaseUrl(){
        return adUnitConfig.getClickTrackingUrl();
    }

    public String getExtraParams(){
        return extraParams;
    }

    Map<String, Object> getTargeting(){
        return targetingMap != null ? new HashMap<>(targetingMap):new HashMap<String, Object>();
    }

    public Location getLocation(){
        return location;
    }

    public int getAdHeight(){
        return adUnitConfig.getRefreshTimeMillis();
    }

    public AdListener getListener(){
        return listener;
    }

    public int getAdWidth(){
        return adUnitConfig.getAdWidth();
    }

    public String getContentUrl(){
        return adUnitConfig.getContentUrl();
    }

    public boolean isNonPersonalized(){
        return nonPersonalized;
    }

    boolean isDestroyed(){
        return destroyed;
    }

    /**
     * started is set even when this returns early, so later setRefreshing calls log and take
     * effect. Without connectivity nothing is fetched and the reload is scheduled again.
     */
    public void loadAdNow() {
        started = true;
        if (adUnitConfig.getAdUnitId() == null) {
            UcxLog.debug("Can't load an ad in this ad view because the ad unit ID is null. Did you forget to call setAdUnitId()?");
            return;
        }
        if (!hasNetworkAccess()) {
            UcxLog.debug("Can't load an ad because there is no network connectivity.");
            scheduleRefresh();
            return;
        }
        if (location == null) {
            location = LocationHelper.getLastKnownLocation(context, Branelin.getLocationPrecision(), Branelin.getLocationAwareness());
        }
        ClientIdentifier.fetch(context, refreshListener);
    }

    /**
     * Saves the current state before turning refresh off, so refreshIfEnabled can return to it.
     */
    void refreshPaused() {
        refreshRequested = refreshEnabled;
        setRefreshing(false);
    }

    /**
     * Each call runs on a new thread so the network request stays off the caller's thread. A null
     * tracking URL sends nothing, a failed request is only logged, and the client's connection
     * manager is shut down in every case.
     */
    void trackClick() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (adUnitConfig.getClickTrackingUrl() == null) {
                    return;
                }
                DefaultHttpClient httpclient = HttpClientFactory.create();
                try {
                    UcxLog.debug("Tracking click for: " + adUnitConfig.getClickTrackingUrl());
                    HttpGet httpget = new HttpGet(adUnitConfig.getClickTrackingUrl());
                    httpget.addHeader("User-Agent", adUnitConfig.getUserAgent());
                    httpclient.execute(httpget);
                } catch (Exception e) {
                    UcxLog.debug("Click tracking failed: " + adUnitConfig.getClickTrackingUrl(), e);
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Cancelling first keeps at most one reload pending. If refresh is off or the refresh time is
     * zero or less, no reload is scheduled.
     */
    void scheduleRefresh() {
        cancelRefresh();
        if (refreshEnabled && adUnitConfig.getRefreshTimeMillis() > 0) {
            handler.postDelayed(reloadRunnable, adUnitConfig.getRefreshTimeMillis());
        }
    }

    void clearLoading() {
        loading = false;
    }

    /**
     * Follows the same pattern as trackClick, but for the impression URL.
     */
    void trackImpression() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (adUnitConfig.getImpressionTrackingUrl() == null) {
                    return;
                }
                DefaultHttpClient client = HttpClientFactory.create();
                try {
                    HttpGet get = new HttpGet(adUnitConfig.getImpressionTrackingUrl());
                    get.addHeader("User-Agent", adUnitConfig.getUserAgent());
                    client.execute(get);
                } catch (Exception e) {
                    UcxLog.debug("Impression tracking failed : " + adUnitConfig.getImpressionTrackingUrl(), e);
                } finally {
                    client.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    /**
     * Listener passed to ClientIdentifier.fetch in loadAdNow, so the request URL is built only
     * after the client identifier fetch reports back.
     */
    class ReloadTask implements ClientIdentifier.FetchListener {

        ReloadTask() {
        }

        @Override
        public void onFetched() {
            String url = buildRequestUrl();
            loadUrl(url);
        }
    }

    /**
     * Receives the request URL from loadAd, or null when no ad unit ID is set.
     */
    public interface LoadCallback {
        void onLoaded(String url);
    }
}
