package com.branelin.mobileads;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.branelin.common.Branelin;
import com.branelin.common.CloseableLayout;
import com.branelin.common.logging.Debug;
import com.branelin.common.util.IntentHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unnamed.LocationHelper;

/**
 * A banner ad view: asks the ad server for an ad for its banner id and size and shows the returned
 * creative in a web view. The creative asks for the float ad's steps by navigating to
 * branelin://ready, branelin://expand, branelin://collapse and branelin://exit; any other link it
 * follows is a click, opened outside the ad.
 */
public class BranelinView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(BranelinView banner);
        void onBannerFailed(BranelinView banner, BranelinErrorCode errorCode);
        void onBannerClicked(BranelinView banner);
        void onBannerExpanded(BranelinView banner);
        void onBannerCollapsed(BranelinView banner);
    }

    public interface FloatAdListener {
        void onFloatAdContentReady(BranelinView banner);
        void onFloatAdExit(BranelinView banner);
    }

    /**
     * The SDK's code names no ad server, so this default is a plain placeholder; the system
     * property branelin.adserver points the view at a real one.
     */
    private static final String DEFAULT_AD_SERVER_URL = "https://ad.branelin.example/ad";
    private static final String COMMAND_SCHEME = "branelin";
    private static final int TIMEOUT_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private WebView webView;
    private CloseableLayout expandedLayout;
    private BannerAdListener bannerAdListener;
    private FloatAdListener floatAdListener;
    private String adBannerId;
    private String adBannerSize;
    private String keywords;
    private Location location;
    private int requestCount;
    private boolean destroyed;

    public BranelinView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                handleUrl(Uri.parse(url));
                return true;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.bannerAdListener = listener;
    }

    public void setFloatAdListener(FloatAdListener listener) {
        this.floatAdListener = listener;
    }

    public void setAdBannerId(String adBannerId) {
        this.adBannerId = adBannerId;
    }

    public void setAdBannerSize(String adBannerSize) {
        this.adBannerSize = adBannerSize;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * The view loads an ad only when asked (its float ad turns refresh off), so there is no
     * refresh to turn on or off.
     */
    public void setAutorefreshEnabled(boolean enabled) {
    }

    public void loadAd() {
        if (destroyed) {
            Debug.log("loadAd after destroy");
            return;
        }
        final int request = ++requestCount;
        final String url = buildRequestUrl();
        Debug.log("loadAd: " + url);
        new Thread(() -> {
            final Object result = fetch(url);
            handler.post(() -> onResponse(request, url, result));
        }).start();
    }

    public void destroy() {
        destroyed = true;
        restoreWebView();
        removeView(webView);
        webView.destroy();
    }

    private String buildRequestUrl() {
        Uri.Builder builder = Uri.parse(System.getProperty("branelin.adserver", DEFAULT_AD_SERVER_URL))
                .buildUpon();
        if (adBannerId != null) {
            builder.appendQueryParameter("id", adBannerId);
        }
        if (adBannerSize != null) {
            builder.appendQueryParameter("size", adBannerSize);
        }
        builder.appendQueryParameter("v", Branelin.VERSION);
        if (keywords != null) {
            builder.appendQueryParameter("q", keywords);
        }
        final Branelin.LocationAwareness awareness = Branelin.getLocationAwareness();
        final int precision = Branelin.getLocationPrecision();
        // The app's own location is preferred to the device's last known one; both follow the
        // awareness setting, and TRUNCATED cuts them to the precision.
        Location requestLocation = (awareness == Branelin.LocationAwareness.DISABLED) ? null : location;
        if (requestLocation == null) {
            requestLocation = LocationHelper.getLastKnownLocation(getContext(), precision, awareness);
        }
        if (requestLocation != null) {
            builder.appendQueryParameter("ll", coordinate(requestLocation.getLatitude(), awareness, precision)
                    + "," + coordinate(requestLocation.getLongitude(), awareness, precision));
        }
        return builder.build().toString();
    }

    private static String coordinate(double value, Branelin.LocationAwareness awareness, int precision) {
        if (awareness == Branelin.LocationAwareness.TRUNCATED) {
            return BigDecimal.valueOf(value).setScale(precision, RoundingMode.DOWN).toPlainString();
        }
        return String.valueOf(value);
    }

    /**
     * Runs off the main thread. Returns the creative's HTML, or the BranelinErrorCode of the
     * failure: no content is no fill.
     */
    private static Object fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            final int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                return BranelinErrorCode.NO_FILL;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                return BranelinErrorCode.SERVER_ERROR;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                final String html = out.toString("UTF-8");
                return html.trim().isEmpty() ? BranelinErrorCode.NO_FILL : html;
            }
        } catch (IOException e) {
            Debug.log("ad request failed: " + e);
            return BranelinErrorCode.NETWORK_FAILURE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void onResponse(int request, String url, Object result) {
        // Answers to an older request, or arriving after destroy, are dropped.
        if (destroyed || request != requestCount) {
            return;
        }
        if (result instanceof BranelinErrorCode) {
            Debug.log("ad failed: " + result);
            if (bannerAdListener != null) {
                bannerAdListener.onBannerFailed(this, (BranelinErrorCode) result);
            }
        } else {
            restoreWebView();
            webView.loadDataWithBaseURL(url, (String) result, "text/html", "UTF-8", null);
            if (bannerAdListener != null) {
                bannerAdListener.onBannerLoaded(this);
            }
        }
    }

    private void handleUrl(Uri uri) {
        if (destroyed) {
            return;
        }
        if (!COMMAND_SCHEME.equals(uri.getScheme())) {
            if (bannerAdListener != null) {
                bannerAdListener.onBannerClicked(this);
            }
            List<Intent> intents = new ArrayList<>();
            intents.add(new Intent(Intent.ACTION_VIEW, uri));
            IntentHelper.startActivity(getContext(), intents);
            return;
        }
        final String command = String.valueOf(uri.getHost());
        switch (command) {
            case "ready":
                if (floatAdListener != null) {
                    floatAdListener.onFloatAdContentReady(this);
                }
                break;
            case "expand":
                expand();
                break;
            case "collapse":
                collapse();
                break;
            case "exit":
                restoreWebView();
                if (floatAdListener != null) {
                    floatAdListener.onFloatAdExit(this);
                }
                break;
            default:
                Debug.log("unknown command: " + uri);
        }
    }

    /**
     * Moves the creative into a full-size CloseableLayout laid over this view in its parent; the
     * close button collapses it again.
     */
    private void expand() {
        final ViewGroup parent = (ViewGroup) getParent();
        if (expandedLayout != null || parent == null) {
            return;
        }
        expandedLayout = new CloseableLayout(getContext());
        expandedLayout.setOnCloseListener(this::collapse);
        removeView(webView);
        expandedLayout.setContent(webView);
        parent.addView(expandedLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (bannerAdListener != null) {
            bannerAdListener.onBannerExpanded(this);
        }
    }

    private void collapse() {
        if (restoreWebView() && bannerAdListener != null) {
            bannerAdListener.onBannerCollapsed(this);
        }
    }

    /**
     * Puts the creative back into this view if it is expanded. Returns whether it was.
     */
    private boolean restoreWebView() {
        if (expandedLayout == null) {
            return false;
        }
        final ViewGroup parent = (ViewGroup) expandedLayout.getParent();
        if (parent != null) {
            parent.removeView(expandedLayout);
        }
        expandedLayout.removeView(webView);
        expandedLayout = null;
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // An expanded creative leaves the screen together with the view it belongs to.
        restoreWebView();
        super.onDetachedFromWindow();
    }
}
