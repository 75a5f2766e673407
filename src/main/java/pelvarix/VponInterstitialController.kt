/*
 * Controls a full-screen interstitial ad shown through VponAdActivity. Factory.load builds the
 * controller, wraps it in a VponInterstitialAd, attaches the listener and starts the request. When
 * ad data arrives, onAdDataReady inflates a container with a close button, places a fresh
 * AdWebView in it and starts exposure tracking. showInterstitialAd registers the controller under
 * the ad's request id and launches the activity with that id as an extra. Each ad can be shown
 * once. Closing finishes the activity, tells the listener and then runs the base cleanup.
 */
package pelvarix

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.evrerio.ads.R
import com.evrerio.ads.VponAdActivity
import com.evrerio.ads.VponAdRequest
import com.evrerio.ads.VponFullScreenContentCallback
import com.evrerio.ads.VponInterstitialAd
import com.evrerio.ads.VponInterstitialAdLoadCallback
import com.evrerio.pojo.VponObstructView

internal class VponInterstitialController(context: Context, licenseKey: String?) :
    BaseAdController(context, licenseKey) {

    private var fullScreenCallback: VponFullScreenContentCallback? = null

    override val adType: String
        get() = "mi"

    override val placementType: String
        get() = "mraid.PLACEMENT_TYPE.INTERSTITIAL"

    init {
        // The WebView is built on the main thread, and if construction throws, the ad is marked as
        // failed.
        AdUtils.runOnMainThread {
            try {
                adView = AdWebView(this)
            } catch (e: Exception) {
                Logger.error("VponInterstitialController", "webView construct fail")
                setAdFailed(true)
            }
        }
        setAdCallback(adView)
    }

    fun getFullScreenCallback(): VponFullScreenContentCallback? {
        return this.fullScreenCallback
    }

    fun setFullScreenCallback(vponFullScreenContentCallback : VponFullScreenContentCallback?) {
        fullScreenCallback = vponFullScreenContentCallback
    }

    override fun loadAd(
        vponRequestParams: VponRequestParams,
        callback: VponAdController.AdLoadCallback<BannerAdConfig>
    ) {
        super.loadAd(vponRequestParams, callback)
        // If the load did not finish, any measurement session left from it is cleared.
        if (!isLoaded()) {
            adSession = null
        }
    }

    override fun onAdDataReady(vponAdData: BannerAdConfig) {
        super.onAdDataReady(vponAdData)
        // The container is attached first. The web view then goes in at index 0, so it is drawn
        // beneath the layout's close button.
        val containerView = createContainerView()
        super.attachContainer(containerView)
        prepareAdView()
        // reset adView
        adView = AdWebView(this)
        setAdCallback(adView)
        adView?.also {
            attachAdView(it, vponAdData)
            val parent = it.parent
            val isViewGroup = parent is ViewGroup
            Logger.debug("VponInterstitialController", "viewParent instanceOf ViewGroup ? $isViewGroup")
            // A view can have only one parent, and addView throws if the view is still attached
            // elsewhere, so it is detached first.
            if (parent is ViewGroup) {
                parent.removeView(it)
            }
            containerView.addView(it, 0)
        }
        this.exposureListener = InterstitialExposureListener(exposureView, obstructViews, adKey)
        // Observation starts only after the new exposure listener is in place.
        updateExposureObservers(true)
    }

    /**
     * Inflates the interstitial container and wires its default close button.
     */
    private fun createContainerView(): ViewGroup {
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(R.layout.vpon_interstitial_ad_container, null, false) as RelativeLayout
        val closeBtn = rootView.findViewById<View>(R.id.vpon_interstitial_default_close_btn)
        // The default close button ends the ad through the same dismiss path as any other close.
        closeBtn?.setOnClickListener {
            Logger.debug("VponInterstitialController", "close clicked!!")
            dismiss()
        }
        return rootView
    }

    override fun notifyAdOpened() {
        super.notifyAdOpened()
        Logger.debug("VPON-AD-LIFECYCLE", "###onAdOpened invoked!!")
        synchronized(listenerLock) {
            adListener?.onAdOpened()
        }
    }

    override fun dismiss() {
        // The order is: finish the activity, then fire onAdClosed under the listener lock, then
        // run the base dismiss.
        activity?.finish()
        synchronized(listenerLock) {
            if (adListener != null) {
                Logger.debug("VPON-AD-LIFECYCLE", "###onAdClosed invoked!!")
                adListener!!.onAdClosed()
            }
        }
        super.dismiss()
    }

    fun showInterstitialAd() {
        Logger.debug("VponInterstitialController", "showInterstitialAd invoked!!")
        // isNotShown enforces the one-show rule; a second call ends up in the else branch with
        // code 1.
        if (isNotShown) {
            // Readiness is cleared before the data check, so it is false even if showing fails
            // with code 0.
            adReady = false
            val adData = adData
            if (adData == null) {
                fullScreenCallback?.onAdFailedToShowFullScreenContent(0)
                Logger.error("VponInterstitialController", "showInterstitialAd invoked, but ad data null")
                return
            }
            // Image loading in the web view is unblocked only at show time.
            AdUtils.runOnMainThread {
                (adView as? AdWebView)?.setBlockLoadImage(false)
            }
            adCallback?.fireShowEvent()
            val adContent = adData.requestId
            // The controller is registered under the request id, and the same id goes into the
            // intent extra below.
            registerController(adContent, this)
            val intent = Intent()
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            // Starting an Activity from a context that is not an Activity requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("k3y_vp0n_controller_", adContent)
            intent.setClass(context!!, VponAdActivity::class.java)
            context!!.startActivity(intent)
            dispatchEvent(AdEvent.AD_SHOW)
        } else {
            // Code 1 means already shown; code 0 above means the ad data was missing.
            fullScreenCallback?.onAdFailedToShowFullScreenContent(1)
            Logger.error("VponInterstitialController", "InterstitialAd had been fired only once")
        }
    }

    /**
     * Adds nothing to ControllerExposureListener and only gives the interstitial its own listener
     * type.
     */
    inner class InterstitialExposureListener(
        view: View?,
        friendlyObstructions: MutableList<VponObstructView>?,
        note: String?
    ) : ControllerExposureListener(view, friendlyObstructions, note)

    companion object Factory {
        fun load(context : Context, licenseKey : String, adRequest : VponAdRequest, adLoadCallback : VponInterstitialAdLoadCallback) {
            val adController = VponInterstitialController(context, licenseKey)
            val interstitialAd = VponInterstitialAd(adController)
            val adListener = InterstitialAdListener(adLoadCallback, interstitialAd, adController)
            // The listener is attached before loadAd, so it is already in place for any result of
            // the request.
            adController.adListener = adListener
            adController.loadAd(adRequest.requestParams, AdLoadListener(adController))
        }
    }
}
