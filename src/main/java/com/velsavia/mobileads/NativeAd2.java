/*
 * Lets an app load one native ad by ad unit id and read its fields. loadAd builds a fetcher that
 * carries any privacy and supply-chain settings made beforehand, and the fetcher's callbacks route
 * into onAdLoaded or the overridable onError. After a successful load, setNativeAd binds the ad to
 * a NativeAdLayout and hooks the layout's clicks to the ad.
 */
package com.velsavia.mobileads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.velsavia.ucx.UcxErrorCode;

import org.json.JSONObject;

import unnamed.NativeAdData;
import unnamed.NativeAdFetcher;
import unnamed.SupplyChainUtils;

/**
 * Wraps a NativeAdFetcher for one ad at a time and copies the loaded ad's text and image URLs into
 * fields. Every getter returns null until a load succeeds.
 */
public class NativeAd2 {

    private NativeAdData loadedAd;

    private String title;
    private String sponsor;
    private String callToAction;
    private String desc;
    private String sponsoredByLabel;
    private String mainImageUrl;
    private String iconImageUrl;

    private ImageView mainImageView;
    private ImageView iconImageView;

    private NativeAdFetcher.Listener adListener;
    private NativeAdFetcher adLoader;

    private Context context;

    private String supplyChain;
    private int gdprVersion;
    private String gdprConsentString;
    private int gdprSubjectType;
    private String usPrivacy;

    /**
     * Called from the fetcher listener on failure. The base version does nothing, so fields from
     * an earlier load stay as they were; subclasses override it to react.
     */
    protected void onError(UcxErrorCode code) {
        // for override
    }

    /**
     * Called from the fetcher listener on success. Each call builds new ImageViews, so views taken
     * from earlier getters keep the previous ad's images.
     */
    protected void onAdLoaded(NativeAdData nativeAd) {
        loadedAd = nativeAd;

        title = loadedAd.getTitle();
        sponsor = loadedAd.getSponsor();
        callToAction = loadedAd.getCallToAction();
        desc = loadedAd.getDesc();
        sponsoredByLabel = loadedAd.getSponsoredByLabel();

        mainImageUrl = loadedAd.getMainImageUrl();
        iconImageUrl = loadedAd.getIconImageUrl();

        mainImageView = new ImageView(context);
        loadedAd.loadMainImage(mainImageView);

        iconImageView = new ImageView(context);
        loadedAd.loadIconImage(iconImageView);
    }

    public NativeAd2(Context context) {
        this.context = context;

        // -1 and an empty string mark a setting as not given. loadAd forwards GDPR data only when
        // the version is not -1, and US privacy only when the string is non-empty.
        gdprVersion = -1;
        gdprConsentString = "";
        gdprSubjectType = 0;
        usPrivacy = "";
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getDesc() {
        return desc;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public ImageView getIconImageView() {
        return iconImageView;
    }

    public String getMainImageUrl() {
        return mainImageUrl;
    }

    public ImageView getMainImageView() {
        return mainImageView;
    }

    public String getSponsor() {
        return sponsor;
    }

    public String getSponsoredByLabel() {
        return sponsoredByLabel;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Settings must be made before this call, because they are copied into the new fetcher here.
     * Each call replaces the fetcher and its listener. The supply chain is forwarded even when it
     * is null.
     */
    public void loadAd(String adUnitId) {

        adListener = new NativeAdFetcher.Listener() {
            @Override
            public void onNativeAdLoaded(NativeAdData nativeAd) {
                onAdLoaded(nativeAd);
            }

            @Override
            public void onNativeAdFailed(UcxErrorCode adError) {
                onError(adError);
            }
        };

        adLoader = new NativeAdFetcher(context, adUnitId, adListener);

        if (usPrivacy.length() > 0) {
            adLoader.setUSPrivacy(usPrivacy);
        }

        if (gdprVersion != -1) {
            adLoader.setGDPR(gdprVersion, gdprConsentString, gdprSubjectType);
        }

        adLoader.setSupplyChain(supplyChain);
        adLoader.loadAd();
    }

    public void loadIconImage(ImageView imageView) {
        if (loadedAd != null) {
            loadedAd.loadIconImage(imageView);
        }
    }

    public void loadMainImage(ImageView imageView) {
        if (loadedAd != null) {
            loadedAd.loadMainImage(imageView);
        }
    }

    /**
     * No validation is done; passing -1 as the version keeps GDPR data out of the next load.
     */
    public void setGDPR(int version, String consentString, int subjectType) {
        gdprVersion = version;
        gdprConsentString = consentString;
        gdprSubjectType = subjectType;
    }

    /**
     * Does nothing until a load succeeds. Clicks on the layout, including those from clickAd,
     * reach the loaded ad's handleClick.
     */
    public void setNativeAd(final NativeAdLayout adView) {
        if (loadedAd == null) return;

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadedAd.handleClick(adView);
            }
        });
        adView.checkAdLoad(loadedAd);
    }

    /**
     * Converted to a string at once, so later edits to the JSONObject have no effect; a call to
     * the string setter overwrites the result.
     */
    public void setSupplyChainObject(JSONObject supplyChain) {
        this.supplyChain = SupplyChainUtils.toSupplyChainString(supplyChain);
    }

    public void setSupplyChainString(String supplyChain) {
        this.supplyChain = supplyChain;
    }

    public void setUSPrivacy(String usPrivacy) {
        this.usPrivacy = usPrivacy;
    }
}
