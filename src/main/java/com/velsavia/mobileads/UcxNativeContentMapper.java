package com.velsavia.mobileads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.mediation.NativeContentAdMapper;

import java.util.ArrayList;
import java.util.List;

import unnamed.NativeAdData;

/**
 * Maps one ad data object onto the content-ad fields used by mediation; every asset is set once,
 * here in the constructor.
 */
public class UcxNativeContentMapper extends NativeContentAdMapper {

    private NativeAdData adData;

    public UcxNativeContentMapper(NativeAdData adData, NativeAdOptions options, Context context) {
        setAdvertiser(adData.getSponsor());
        setHeadline(adData.getTitle());
        setBody(adData.getDesc());
        setCallToAction(adData.getCallToAction());

        //Setting image logo
        this.adData = adData;

        ImageView icon = new ImageView(context);
        // The icon is loaded into a throwaway ImageView only so its drawable can be read back; if
        // loadIconImage has not set one by the next line, the logo carries a null drawable plus the
        // URI.
        adData.loadIconImage(icon);
        Drawable drawable = icon.getDrawable();
        NativeImageAsset logo = new NativeImageAsset(drawable, Uri.parse(adData.getIconImageUrl()), 5.0);
        setLogo(logo);

        //Setting Images
        ImageView image = new ImageView(context);
        adData.loadMainImage(image);
        Drawable mainDrawable = image.getDrawable();
        NativeImageAsset mainImage = new NativeImageAsset(mainDrawable, Uri.parse(adData.getMainImageUrl()), 1.0);
        List<NativeAd.Image> imageList = new ArrayList<>();
        imageList.add(mainImage);
        setImages(imageList);
    }

    @Override
    public void trackView(View view) {
        super.trackView(view);
    }

    @Override
    public void untrackView(View view) {
        super.untrackView(view);
    }

    @Override
    public void recordImpression() {
        // The impression is forwarded with a null argument, so no view is passed along.
        adData.recordImpression(null);
    }

    @Override
    public void handleClick(View view) {
        adData.handleClick(view);
    }
}
