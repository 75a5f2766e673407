/*
 * Holds a drawable, URI and scale fixed at construction and returns them unchanged through the
 * NativeAd.Image getters, so a native ad mapper can pass preloaded images to the Google Mobile Ads
 * SDK.
 */
package com.velsavia.mobileads;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;

public class NativeImageAsset extends NativeAd.Image {
    private final Uri uri;
    private final double scale;
    private final Drawable drawable;

    public NativeImageAsset(Drawable drawable, Uri uri, double scale) {
        this.drawable = drawable;
        this.uri = uri;
        this.scale = scale;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public double getScale() {
        return scale;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
