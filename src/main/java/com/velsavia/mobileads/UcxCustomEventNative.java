package com.velsavia.mobileads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;

/**
 * The custom event that the mediation framework creates by its class name for a native ad unit:
 * each request goes to NativeAdLoader.
 */
public class UcxCustomEventNative implements CustomEventNative {

    @Override
    public void requestNativeAd(Context context, CustomEventNativeListener listener, String serverParameter,
                                NativeMediationAdRequest adRequest, Bundle customEventExtras) {
        new NativeAdLoader(context, listener, serverParameter, adRequest, customEventExtras);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}
