/*
 * Drives one ad from request to teardown. loadAd builds the request URL on a new thread and sends
 * it; the answer comes back through onAdLoaded or onAdFailed, which store the config or report the
 * failure. When the web view's page finishes, webViewListener hands the environment to the
 * creative's script, opens a measurement session and reports the ad loaded. Impression, click and
 * close then flow through the overrides below, with listener calls posted to the main thread under
 * listenerLock.
 */
package pelvarix

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.evrerio.ads.R
import com.evrerio.ads.VponAdRequest
import com.evrerio.consent.VponUCB

/**
 * Requests an ad from the ad server, shows its page in the ad web view and reports each step to
 * the listener. The answer reaches onAdLoaded through AdLoadListener; the page's end comes through
 * webViewListener.
 */
abstract class BaseAdController(context: Context, licenseKey: String?) : AdController(context, licenseKey) {
    /**
     * Set through setAdFailed; while true, every loadAd fails at once with INTERNAL_ERROR.
     */
    private var failed = false
    /**
     * True only between the page's end and the next page start or new ad data.
     */
    private var pageReady = false
    private var config: BannerAdConfig? = null

    /** False once the ad has been shown. */
    var isNotShown = true
        private set

    var adCallback: AdController.AdCallback? = null
        private set

    /** The view the full-screen activity shows. */
    var container: ViewGroup? = null
        private set

    val exposureView: View?
        get() = adView

    fun setAdFailed(failed: Boolean) {
        this.failed = failed
    }

    fun setAdCallback(view: View?) {
        // A view that does not implement AdCallback leaves the callback null, and the script calls
        // below are skipped.
        adCallback = view as? AdController.AdCallback
    }

    override fun loadAd(vponRequestParams: VponRequestParams, callback: VponAdController.AdLoadCallback<BannerAdConfig>) {
        // The base class is told first, even when this load then fails.
        super.loadAd(vponRequestParams, callback)
        val context = context
        if (failed || context == null) {
            notifyAdFailedToLoad(VponAdRequest.VponErrorCode.INTERNAL_ERROR)
            return
        }
        // The device ids are looked up on threads the caller would otherwise wait for.
        Thread {
            // adKey may be null; the URL then carries an empty unit.
            val url = buildRequestUrl(context, adKey, adType, vponRequestParams)
            // The callback, not this controller, receives the answer.
            RetrofitClient.getInstance(VponWebView.buildUserAgent(context)).getResponseAsync(url, callback)
        }.start()
    }

    override fun onAdLoaded(ad: BannerAdConfig) = onAdDataReady(ad)

    override fun onAdFailed(errorCode: VponAdRequest.VponErrorCode) = notifyAdFailedToLoad(errorCode)

    override fun getAdData(): BannerAdConfig? = config

    override fun showAd(ad: BannerAdConfig) {
        // Showing fires only the creative's show event; nothing else is done here.
        adCallback?.fireShowEvent()
    }

    open fun onAdDataReady(vponAdData: BannerAdConfig) {
        config = vponAdData
        // New data invalidates the page until its own onPageFinished arrives.
        pageReady = false
    }

    fun attachContainer(view: ViewGroup) {
        container = view
    }

    /** Takes the previous web view out of measurement before a new one replaces it. */
    fun prepareAdView() {
        // Exposure observers are stopped before the old web view is destroyed.
        updateExposureObservers(false)
        (adView as? WebView)?.destroy()
    }

    open fun attachAdView(view: View, vponAdData: BannerAdConfig) {
        // Without a banner URL, nothing is loaded.
        val url = vponAdData.bannerUrl ?: return
        (view as? WebView)?.loadUrl(url)
    }

    override fun isReady() = pageReady

    override val webViewListener: AdController.WebViewListener = object : AdController.WebViewListener {
        override fun onPageStarted(webView: WebView) {
            pageReady = false
        }

        override fun onPageFinished(webView: WebView) {
            // Set first, so isReady is true by the time the calls below run.
            pageReady = true
            val device = DeviceInfo.getInstance(webView.context)
            val screen = device.getScreenSize()
            adCallback?.apply {
                setPlacementType(placementType)
                setScreenSize(screen.x, screen.y)
                setEnvFromNative("v5.7.4", device.getPackageName(), device.getAdvertisingId(),
                    device.isLimitAdTracking(), adData?.requestId, adData?.bid)
                notifyDeviceReady()
            }
            // Measurement starts before notifyAdLoaded, so adSession is set when the load is
            // reported.
            startMeasurement(webView)
            notifyAdLoaded()
        }

        override fun onTimeout(webView: WebView) {
            // A page timeout is reported as a network error.
            notifyAdFailedToLoad(VponAdRequest.VponErrorCode.NETWORK_ERROR)
        }
    }

    /**
     * Opens an Open Measurement session when the ad's `om` parameter is valid, and reports the
     * ad loaded to it.
     */
    private fun startMeasurement(webView: WebView) {
        val data = adData ?: return
        val context = context ?: return
        // An invalid om parameter leaves the ad without a session.
        if (!data.valid) return
        val session = ControllerFactory().createController(context, data.omConfig, webView) ?: return
        // The session is created, given the ad view and obstruct views, started, stored in
        // adSession and subscribed to events, all before notifyAdLoaded.
        session.createAdSession()
        session.addObstruction(adView)
        session.addObstructions(obstructViews)
        session.start()
        adSession = session
        addEventListener(session)
        session.notifyAdLoaded()
    }

    open fun notifyAdOpened() {
        // The impression may be counted from now on.
        trackImmediately = true
        // Wakes any thread waiting on waitLock for the open.
        synchronized(waitLock) { waitLock.notifyAll() }
        updateExposureObservers(true)
    }

    override fun dispatchEvent(event: AdEvent) {
        // isNotShown flips once; nothing here sets it back to true.
        if (event == AdEvent.AD_SHOW) isNotShown = false
        super.dispatchEvent(event)
    }

    override fun onFirstExposure() = startViewabilityCheck(true)

    override fun recordImpression() {
        super.recordImpression()
        // The impression URL is requested only when both it and a context exist.
        adData?.impressionUrl?.let { url ->
            context?.let { RetrofitClient.getInstance(VponWebView.buildUserAgent(it)).getResponseAsync(url, ResponseLogCallback("impression", false)) }
        }
        // The script event and listener call are posted to the main thread, and adListener is read
        // under listenerLock.
        AdUtils.runOnMainThread {
            adCallback?.fireImpressionEvent()
            synchronized(listenerLock) { adListener?.onAdImpression() }
        }
    }

    override fun onClick(x: String, y: String) {
        val url = adData?.clickUrl ?: return
        val context = context ?: return
        // The tap position is appended as query parameters: x "120" and y "45" turn ".../c" into
        // ".../c?x=120&y=45".
        val clickUrl = Uri.parse(url).buildUpon().appendQueryParameter("x", x).appendQueryParameter("y", y).build().toString()
        RetrofitClient.getInstance(VponWebView.buildUserAgent(context)).getResponseAsync(clickUrl, ResponseLogCallback("click", false))
    }

    override fun afterClick() {
        AdUtils.runOnMainThread { synchronized(listenerLock) { adListener?.onAdClicked() } }
    }

    override fun onUrlOpened() {
        adCallback?.firePauseEvent()
    }

    /** Orientation and close button as the creative's initial properties ask. */
    override fun applyConfig(config: BannerAdConfig) {
        AdUtils.runOnMainThread {
            // NONE unlocks the orientation again.
            activity?.requestedOrientation = when (config.displayMode) {
                AdController.DisplayMode.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                AdController.DisplayMode.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                AdController.DisplayMode.NONE -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
            // useCustomClose: the creative draws its own close button.
            container?.findViewById<View>(R.id.vpon_interstitial_default_close_btn)?.visibility =
                if (config.useCustomClose) View.GONE else View.VISIBLE
        }
    }

    /**
     * Both close paths post dismiss to the main thread.
     */
    override fun closeAd() = AdUtils.runOnMainThread { dismiss() }

    override fun close() = closeAd()

    open fun dismiss() {
        // The timer and exposure observers stop before destroy tears the controller down.
        checkTimer?.cancel()
        checkTimer = null
        updateExposureObservers(false)
        destroy()
    }

    override fun shouldReleaseSession() = true

    companion object {
        /**
         * The ad request: the unit, the format and what the device, the user's consent and the
         * app's request configuration allow to be sent.
         */
        fun buildRequestUrl(context: Context, licenseKey: String?, adType: String, params: VponRequestParams): String {
            val device = DeviceInfo.getInstance(context)
            // The vpon.adserver system property replaces the default host.
            val builder = Uri.parse(System.getProperty("vpon.adserver", "https://m.adsdk.example") + "/api/ad").buildUpon()
                .appendQueryParameter("unit", licenseKey ?: "")
                .appendQueryParameter("format", adType)
                .appendQueryParameter("app", device.getAppId())
                .appendQueryParameter("ctid", device.getCtid())
                .appendQueryParameter("ifa", device.getAdvertisingId())
                .appendQueryParameter("lmt", if (device.isLimitAdTracking()) "1" else "0")
                .appendQueryParameter("consent", VponUCB.instance(context).consentStatus.toString())
                .appendQueryParameter("coppa", SdkConfigHolder.getOrCreateInstance().requestConfiguration.tagForChildDirectedTreatment.toString())
                .appendQueryParameter("locale", device.getLocale())
            // Keywords are sorted before joining, so {"news","auto"} sends kw=auto,news; an empty
            // set sends no kw.
            if (params.keywords.isNotEmpty()) builder.appendQueryParameter("kw", params.keywords.sorted().joinToString(","))
            (params.location ?: LocationProvider.getInstance(context).getLocation())?.let {
                // An explicit request location wins over the provider's; if both are null, no lat
                // or lon is sent.
                builder.appendQueryParameter("lat", it.latitude.toString()).appendQueryParameter("lon", it.longitude.toString())
            }
            return builder.build().toString()
        }
    }
}
