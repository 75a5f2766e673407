package com.velsavia.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velsavia.ucx.UcxErrorCode;

/**
 * The banner view an app places: it takes the ad unit, loads through its AdController and shows
 * the ad view the controller hands it. Refresh pauses while the window is not visible.
 */
public class AdListener extends FrameLayout {

    /** Values of the request's npa parameter. */
    public static final String NON_PERSONALIZED = "1";
    public static final String PERSONALIZED = "0";

    private final AdController adController;

    public AdListener(Context context) {
        this(context, null);
    }

    public AdListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        adController = new AdController(context, this);
    }

    public AdController getAdController() {
        return adController;
    }

    public void setAdUnitId(String adUnitId) {
        adController.getAdUnitConfig().setAdUnitId(adUnitId);
    }

    public String getAdUnitId() {
        return adController.getAdUnitId();
    }

    public void loadAd() {
        adController.loadAdNow();
    }

    public void destroy() {
        adController.destroy();
        removeAllViews();
    }

    /**
     * Subclasses override this to learn why a load ended without an ad; the base class ignores it.
     */
    protected void onAdFailed(UcxErrorCode errorCode) {
        // for override
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (adController.isDestroyed()) {
            return;
        }
        if (visibility == View.VISIBLE) {
            adController.refreshIfEnabled();
        } else {
            adController.refreshPaused();
        }
    }
}
