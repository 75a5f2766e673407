/*
 * Floats an ad view over the activity's content frame as a banner pinned to the bottom of the
 * screen. loadAd attaches the view as the last child of the content frame at 1x1 and requests a
 * non-refreshing 320x180 banner. The banner callbacks grow it to the bottom banner size only while
 * it is still the top view and the screen is in portrait; otherwise they close it. Events go to an
 * optional FloatAdListener, and after destroy both loadAd and closeAd throw IllegalStateException.
 */
package com.branelin.mobileads;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.branelin.common.CloseableLayout;
import com.branelin.common.util.PermissionHelper;

/**
 * Registers itself as both listeners on its own ad view, so every ad event passes through here
 * before reaching the FloatAdListener.
 */
public class BranelinFloatAd implements BranelinView.BannerAdListener, BranelinView.FloatAdListener {

    public interface FloatAdListener {
        void onFloatAdDismissed(BranelinFloatAd ad);
        void onFloatAdClicked(BranelinFloatAd ad);
        void onFloatAdFailed(BranelinFloatAd ad, BranelinErrorCode errorCode);
        void onFloatAdLoaded(BranelinFloatAd ad);
        void onFloatAdShown(BranelinFloatAd ad);
        void onFloatAdExpanded(BranelinFloatAd ad);
        void onFloatAdCollapsed(BranelinFloatAd ad);
    }

    private String adBannerId;
    private String keywords;
    private Location location;
    private Activity activity;
    private FloatAdListener listener;

    /**
     * Null once destroy has run; every method that touches it checks for that first.
     */
    private BranelinView adView;
    /**
     * Filled lazily by getContentView, since the window's decor view may not exist yet when the
     * constructor runs.
     */
    private FrameLayout contentView;
    private FrameLayout.LayoutParams fullScreenParams;
    private FrameLayout.LayoutParams bannerParams;
    /**
     * At 1x1 the view stays attached and keeps loading while taking up almost no room on screen.
     */
    private FrameLayout.LayoutParams hiddenParams;
    /**
     * True from loadAd until closeAd or destroy, so a dismissal is reported only once for each
     * request.
     */
    private boolean adRequested;

    public BranelinFloatAd(@NonNull Activity activity, @NonNull String adBannerId) {
        this.activity = activity;
        this.contentView = null;
        this.adBannerId = adBannerId;

        this.adView = new BranelinView(this.activity);
        this.adView.setBannerAdListener(this);
        this.adView.setFloatAdListener(this);
        this.adView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.adView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        final int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
        // The banner keeps its 320 by 180 shape at the full width: a width of 1080 gives 607.
        final int height = widthPixels * 180 / 320;

        this.fullScreenParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        this.bannerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                height
        );
        this.bannerParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        this.hiddenParams = new FrameLayout.LayoutParams(1, 1);
        this.hiddenParams.gravity = Gravity.BOTTOM | Gravity.START;

        this.adRequested = false;
    }

    /**
     * The lookup runs once and its result is cached for every later call.
     */
    private @NonNull FrameLayout getContentView() {
        if (contentView == null) {
            contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }
        return contentView;
    }

    /**
     * With children [content, adView, CloseableLayout], the check skips the close layout and
     * compares adView, giving true.
     */
    private boolean isAdViewOnTop() {
        if (adView == null) {
            return false;
        }

        final ViewGroup group = getContentView();
        View topView = (group.getChildCount() == 0) ? null : group.getChildAt(group.getChildCount() - 1);
        // A close button layout on top belongs to the view below it
        if (topView instanceof CloseableLayout && group.getChildCount() > 1) {
            topView = group.getChildAt(group.getChildCount() - 2);
        }

        return adView.equals(topView);
    }

    private boolean isPortrait() {
        final Configuration config = activity.getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_PORTRAIT ;
    }

    /**
     * Returns false only after destroy.
     */
    private boolean prepareAdView() {
        if (adView == null) {
            return false;
        }

        if (isAdViewOnTop()) {
            adView.setLayoutParams(hiddenParams);
        }
        else {
            removeAdView();
            // addView with no index appends the view as the last child, so it is drawn above the
            // existing content.
            getContentView().addView(adView, hiddenParams);
        }

        return true;
    }

    private void removeAdView() {
        final ViewParent parent = adView.getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeView(adView);
        }
    }

    /**
     * Calling this a second time reports nothing, because adRequested is already false.
     */
    public void closeAd() {
        if (adView == null) {
            throw new IllegalStateException("This BranelinFloatAd has been destroyed.");
        }
        if (listener != null && adRequested) {
            listener.onFloatAdDismissed(this);
        }
        adRequested = false;
        removeAdView();
    }

    /**
     * Unlike closeAd, this never reports a dismissal and can be called again safely.
     */
    public void destroy() {
        if (adView != null) {
            removeAdView();
            adView.destroy();
            adView = null;
        }
        adRequested = false;
    }

    public void loadAd() {
        if (!prepareAdView()) {
            throw new IllegalStateException("This BranelinFloatAd has been destroyed.");
        }

        // Set before the request starts, so a callback that closes the ad can report the
        // dismissal.
        adRequested = true;

        adView.setAdBannerId(adBannerId);
        adView.setAdBannerSize("320x180");
        if (keywords != null) {
            adView.setKeywords(keywords);
        }
        if (location != null) {
            adView.setLocation(location);
        }
        // With refresh off, each loadAd call makes a single request.
        adView.setAutorefreshEnabled(false);
        adView.loadAd();
    }

    /**
     * Forwards the activity's permission results to PermissionHelper.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setFloatAdListener(FloatAdListener listener) {
        this.listener = listener;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * If another view was added above the ad, or the device turned to landscape, the loaded ad is
     * closed and reported as dismissed instead of being shown.
     */
    @Override
    public void onBannerLoaded(BranelinView banner) {
        if (isAdViewOnTop() && isPortrait())
        {
            adView.setLayoutParams(bannerParams);
            if (this.listener != null) {
                listener.onFloatAdLoaded(this);
            }
        }
        else {
            closeAd();
        }
    }

    @Override
    public void onBannerFailed (BranelinView banner, BranelinErrorCode errorCode) {
        // The view shrinks back to 1x1 but stays attached, and adRequested stays true, so a later
        // closeAd still reports a dismissal.
        if (isAdViewOnTop()) {
            adView.setLayoutParams(hiddenParams);
        }

        if (this.listener != null) {
            listener.onFloatAdFailed(this, errorCode);
        }
    }

    @Override
    public void onBannerClicked(BranelinView banner) {
        if (this.listener != null) {
            listener.onFloatAdClicked(this);
        }
    }

    @Override
    public void onBannerExpanded (BranelinView banner) {
        // Leaves the layout as it is.
        if (isAdViewOnTop() && isPortrait()) {
            if (this.listener != null) {
                listener.onFloatAdExpanded(this);
            }
        }
        else {
            closeAd();
        }
    }

    @Override
    public void onBannerCollapsed (BranelinView banner) {
        // Restores the bottom banner size after an expansion, under the same top-view and portrait
        // check.
        if (isAdViewOnTop() && isPortrait()) {
            adView.setLayoutParams(bannerParams);
            if (this.listener != null) {
                listener.onFloatAdCollapsed(this);
            }
        }
        else {
            closeAd();
        }
    }

    @Override
    public void onFloatAdContentReady(BranelinView banner) {
        // Follows the same rule as onBannerLoaded but reports the ad as shown.
        if (isAdViewOnTop() && isPortrait())
        {
            adView.setLayoutParams(bannerParams);
            if (this.listener != null) {
                listener.onFloatAdShown(this);
            }
        }
        else {
            closeAd();
        }
    }

    /**
     * The ad's own exit request takes the same path as a call to closeAd.
     */
    @Override
    public void onFloatAdExit(BranelinView banner) {
        closeAd();
    }

}
