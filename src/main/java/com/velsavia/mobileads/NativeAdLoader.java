/*
 * Connects a NativeAdFetcher to a Google Mobile Ads custom event. The constructor splits the
 * server parameter into a primary ad unit ID and secondary IDs, then starts the load at once. The
 * fetcher's callbacks return through the listener field to onNativeLoaded, which wraps the ad in a
 * UcxNativeContentMapper, or to onAdFailed. A loaded ad is reported only when the context was an
 * Activity that was not finishing; otherwise it becomes a failure.
 */
package com.velsavia.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.velsavia.ucx.UcxErrorCode;

import unnamed.NativeAdData;
import unnamed.NativeAdFetcher;

public class NativeAdLoader {
    private NativeAdFetcher adLoader;
    private NativeAdFetcher.Listener listener = new NativeAdFetcher.Listener() {
        @Override
        public void onNativeAdLoaded(NativeAdData ad) {
            onNativeLoaded(ad);
        }

        @Override
        public void onNativeAdFailed(UcxErrorCode errorCode) {
            onAdFailed(errorCode);
        }
    };

    private CustomEventNativeListener nativeListener;
    private Context context;

    public NativeAdLoader(Context context, CustomEventNativeListener listener, String params, NativeMediationAdRequest adRequest, Bundle extras) {
        nativeListener = listener;
        this.context = resolveActivity(context);

        // String.split drops trailing empty strings, so the length is zero only when params holds
        // nothing but semicolons, such as ";;". An empty string still gives one empty section.
        String[] sections = params.split(";");
        if (sections.length == 0) {
            onAdFailed(UcxErrorCode.UNSPECIFIED);
            return;
        }

        String adUnitId = sections[0];
        // The fetcher gets the context as passed, not the checked one stored in this.context.
        adLoader = new NativeAdFetcher(context, adUnitId, this.listener);

        if (sections.length > 1){
            // Only the leading "primaryId;" is cut. Example: "a;b;c" leaves "b;c" as the
            // secondary IDs.
            String secondaryAdIds = params.substring(adUnitId.length() + 1);
            adLoader.setSecondaryAdUnitIds(secondaryAdIds);
        }

        adLoader.loadAd();
    }

    private Context resolveActivity(Context context) {
        if (context instanceof Activity && !((Activity)context).isFinishing()) {
            return context;
        }

        return null;
    }

    public void onAdFailed(UcxErrorCode errorCode) {
        if (nativeListener != null) {
            // Every failure reaches the listener as no fill, regardless of errorCode.
            nativeListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public void onNativeLoaded(NativeAdData ad) {
        if (this.context != null && nativeListener != null) {
            nativeListener.onAdLoaded(new UcxNativeContentMapper(ad, null, this.context));
        } else {
            onAdFailed(UcxErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }
}
