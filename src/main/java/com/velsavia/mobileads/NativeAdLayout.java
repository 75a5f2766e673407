/*
 * Hosts a native ad's views and sets up open measurement for it. Each constructor runs the
 * measurement SDK's init. checkAdLoad binds the ad to this layout and, once the SDK is initialized
 * and the ad supplies a vendor key and a script URL, starts a native-display session registered on
 * this view and fires the loaded and impression events straight away. The session lives in
 * adSession, which is shared with an activity-lifecycle hook that finishes it when the owning
 * activity is destroyed.
 */
package com.velsavia.mobileads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unnamed.AdEvents;
import unnamed.AdLog;
import unnamed.AdSession;
import unnamed.AdSessionConfiguration;
import unnamed.AdSessionContext;
import unnamed.CreativeType;
import unnamed.ImpressionType;
import unnamed.NativeAdData;
import unnamed.OmSdkManager;
import unnamed.Owner;
import unnamed.Partner;
import unnamed.VerificationScriptResource;

public class NativeAdLayout extends LinearLayout {

    private NativeAdData ad;

    /**
     * Package-private and shared with the lifecycle callback, which may finish it and set it to
     * null. Setting up a new session finishes the old one first, so at most one session is live.
     */
    AdSession adSession;

    public NativeAdLayout(Context context) {
        this(context, null);
    }

    public NativeAdLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Runs for every layout instance. Until the SDK reports that it is initialized,
        // setupOMConfiguration only logs, so an ad bound before then gets no session.
        OmSdkManager.init(context, new OmSdkManager.InitListener() {
        });
    }

    /**
     * Binds first, then sets up measurement. A later call replaces the stored ad, finishes the
     * earlier session and sets up another.
     */
    public void checkAdLoad(NativeAdData nativeAd) {
        ad = nativeAd;
        ad.bindAdView(this);

        setupOMConfiguration(ad);
    }

    public void clickAd() {
        // Fires the OnClickListener that NativeAd2.setNativeAd installs, which routes the click to
        // the ad.
        performClick();
    }

    public void setCallToActionView(View callToActionView) {
    }

    public void setDescView(View descView) {
    }

    public void setIconView(View iconView) {
    }

    public void setImageView(View imageView) {
    }

    public void setSponsorView(View sponsorView) {
    }

    public void setSponsoredByLabelView(View sponsoredByLabelView) {
    }

    public void setTitleView(View titleView) {
    }

    void setupOMConfiguration(NativeAdData ad) {
        // Without initialization, only a log line is written and no session is created for this
        // ad.
        if (OmSdkManager.isInitialized()) {
            Owner impressionOwner = Owner.NATIVE;
            List<VerificationScriptResource> verificationScriptResourceList = new ArrayList<>();
            try {
                String vendorKey = ad.getVendorKey();
                String verificationParameter = ad.getVerificationParameters();
                String javaScriptResourceUrl = ad.getVerificationScriptUrl();


                // Both values are needed. Without either one, nothing is set up and any earlier
                // session keeps running.
                if (vendorKey != null && javaScriptResourceUrl != null) {
                    VerificationScriptResource verificationScriptResource;
                    // The parameters are optional: a null value selects the factory method that
                    // takes none.
                    if (verificationParameter == null) {
                        // A malformed URL throws here and is caught by the outer catch, before any
                        // earlier session is finished.
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(vendorKey, new URL(javaScriptResourceUrl));
                    } else {
                        verificationScriptResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendorKey, new URL(javaScriptResourceUrl), verificationParameter);
                    }
                    verificationScriptResourceList.add(verificationScriptResource);

                    Partner omPartner = OmSdkManager.getPartner();
                    String omidJsScript = OmSdkManager.getOmidJsScript();
                    String customReferenceData = OmSdkManager.getCustomReferenceData();

                    AdSessionContext contentInfo = AdSessionContext.createNativeAdSessionContext(omPartner, omidJsScript, verificationScriptResourceList, null, customReferenceData);

                    AdSessionConfiguration config = AdSessionConfiguration.createAdSessionConfiguration(CreativeType.NATIVE_DISPLAY, ImpressionType.BEGIN_TO_RENDER, impressionOwner, null, false);
                    // Finishing the previous session first keeps a repeated call from leaving two
                    // sessions open.
                    if (adSession != null) {
                        adSession.finish();
                    }
                    adSession = AdSession.createAdSession(config, contentInfo);
                    adSession.start();
                    adSession.registerAdView(this);

                    // The application comes from an Activity context or is the Application context
                    // itself. Any other kind of context, such as a wrapper, registers no lifecycle
                    // hook.
                    Application application = null;
                    Context context = getContext();
                    if (context instanceof Activity) {
                        application = ((Activity) context).getApplication();
                    }
                    if (context instanceof Application) {
                        application = (Application) context;
                    }
                    if (application != null) {
                        // Each successful setup registers one more callback, and each callback
                        // removes only itself when it runs.
                        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                            @Override
                            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                            }

                            @Override
                            public void onActivityStarted(Activity activity) {

                            }

                            @Override
                            public void onActivityResumed(Activity activity) {

                            }

                            @Override
                            public void onActivityPaused(Activity activity) {

                            }

                            @Override
                            public void onActivityStopped(Activity activity) {

                            }

                            @Override
                            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                            }

                            @Override
                            public void onActivityDestroyed(Activity activity) {
                                // Only the destruction of the view's own activity (any activity
                                // for an Application context) finishes the session and nulls it,
                                // and this hook is then removed; a later hook only logs.
                                if (getContext() instanceof Activity && activity != getContext()) {
                                    return;
                                }
                                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                                if (adSession != null) {
                                    adSession.finish();
                                    adSession = null;
                                } else {
                                    AdLog.log("AdSession is null");
                                }

                            }
                        });
                    }

                    // A separate catch, so a failure to send the events leaves the session started
                    // and registered.
                    try {
                        AdEvents adEvent = AdEvents.createAdEvents(adSession);

                        adEvent.loaded();
                        adEvent.impressionOccurred();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AdLog.log("OM not init yet!");
        }
    }
}
