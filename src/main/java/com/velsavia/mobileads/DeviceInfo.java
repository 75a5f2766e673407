/*
 * Collects request parameters through chained with-calls and turns them into the ad request URL in
 * buildUrl. Device, screen-metric and app values are read fresh at each build. The with-values
 * persist in fields, so a value must be replaced explicitly to change or drop it. Any parameter
 * whose value ends up null or empty is omitted from the query.
 */
package com.velsavia.mobileads;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import com.velsavia.ucx.UcxConfig;

import java.util.Locale;

import unnamed.ClientIdentifier;

/**
 * Builds the ad request URL: the device and app, then the values set through the with-methods.
 * The with-values stay until replaced, so one builder serves every request of a controller.
 */
public class DeviceInfo {

    private final Context context;
    private String adUnitId;
    private String keyword;
    /**
     * -1 means unset and keeps gdpr out of the URL; 0 and 1 are sent.
     */
    private int gdprApplies = -1;
    private String tcString;
    private int policyVersion = -1;
    private String usPrivacy;
    private String extraParams;
    private Location location;
    private String adTypes;
    /**
     * 0 means no position and is left out.
     */
    private int adPosition;
    private String customTag;
    /**
     * Only values above 0 are sent.
     */
    private int refreshInterval;
    private double screenDiagonal;
    private boolean television;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public DeviceInfo withAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public DeviceInfo withKeyword(String keyword) {
        this.keyword = keyword;
        return this;
    }

    /**
     * Sets all three consent values together; pass -1 for either number to omit it.
     */
    public DeviceInfo withGdprConsent(int gdprApplies, String tcString, int policyVersion) {
        this.gdprApplies = gdprApplies;
        this.tcString = tcString;
        this.policyVersion = policyVersion;
        return this;
    }

    public DeviceInfo withUsPrivacy(String usPrivacy) {
        this.usPrivacy = usPrivacy;
        return this;
    }

    public DeviceInfo withExtraParams(String extraParams) {
        this.extraParams = extraParams;
        return this;
    }

    public DeviceInfo withLocation(Location location) {
        this.location = location;
        return this;
    }

    public DeviceInfo withAdTypes(String adTypes) {
        this.adTypes = adTypes;
        return this;
    }

    public DeviceInfo withAdPosition(int adPosition) {
        this.adPosition = adPosition;
        return this;
    }

    public DeviceInfo withCustomTag(String customTag) {
        this.customTag = customTag;
        return this;
    }

    public DeviceInfo withRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
        return this;
    }

    public DeviceInfo withScreenInfo(double screenDiagonal, boolean television) {
        this.screenDiagonal = screenDiagonal;
        this.television = television;
        return this;
    }

    /**
     * AD_BASE_URL + "ad" with the parameters as the query; empty values and a gdpr of -1 are left
     * out. npa is the personalisation flag (AdListener.NON_PERSONALIZED or PERSONALIZED).
     */
    public String buildUrl(String nonPersonalizedFlag) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The base is joined to "ad" directly, so it must end with a slash.
        Uri.Builder builder = Uri.parse(UcxConfig.AD_BASE_URL + "ad").buildUpon();
        add(builder, "id", adUnitId);
        add(builder, "os", "android");
        add(builder, "osv", Build.VERSION.RELEASE);
        add(builder, "make", Build.MANUFACTURER);
        add(builder, "model", Build.MODEL);
        add(builder, "app", context.getPackageName());
        add(builder, "udid", ClientIdentifier.getAdvertisingId());
        // Only a limited-tracking device sends dnt=1; otherwise the null value drops the key.
        add(builder, "dnt", ClientIdentifier.isLimitAdTracking() ? "1" : null);
        // Sizes are raw pixels from the display metrics; sc carries the density factor, such as
        // 2.0.
        add(builder, "w", String.valueOf(metrics.widthPixels));
        add(builder, "h", String.valueOf(metrics.heightPixels));
        add(builder, "sc", String.valueOf(metrics.density));
        // Locale.US keeps a dot as the decimal separator on every device: 5.5 becomes "5.50".
        add(builder, "sd", String.format(Locale.US, "%.2f", screenDiagonal));
        // Unlike most keys, tv is sent even when false, as "0".
        add(builder, "tv", television ? "1" : "0");
        add(builder, "q", keyword);
        if (gdprApplies != -1) {
            add(builder, "gdpr", String.valueOf(gdprApplies));
        }
        add(builder, "gdpr_consent", tcString);
        if (policyVersion != -1) {
            add(builder, "gdpr_pv", String.valueOf(policyVersion));
        }
        add(builder, "us_privacy", usPrivacy);
        add(builder, "ext", extraParams);
        if (location != null) {
            // Sent as "latitude,longitude" from the doubles, such as "25.03,121.56".
            add(builder, "ll", location.getLatitude() + "," + location.getLongitude());
            // The accuracy is cut to whole meters: 12.7 is sent as "12".
            add(builder, "lla", String.valueOf((int) location.getAccuracy()));
        }
        add(builder, "at", adTypes);
        add(builder, "pos", adPosition != 0 ? String.valueOf(adPosition) : null);
        add(builder, "tag", customTag);
        add(builder, "ri", refreshInterval > 0 ? String.valueOf(refreshInterval) : null);
        // A null flag leaves npa out.
        add(builder, "npa", nonPersonalizedFlag);
        return builder.build().toString();
    }

    private static void add(Uri.Builder builder, String key, String value) {
        // Null and empty values are skipped; appendQueryParameter percent-encodes the rest.
        if (value != null && !value.isEmpty()) {
            builder.appendQueryParameter(key, value);
        }
    }
}
