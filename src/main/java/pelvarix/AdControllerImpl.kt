package pelvarix

import android.content.Context

/**
 * Plays a native ad's video in the video page template, with its player events going to the ad's
 * measurement session. The app controls it through AdControllerHelper.
 */
class AdControllerImpl(context: Context, adKey: String?) : AbsAdController(context, adKey) {
    private var duration = 0.0

    override val adType: String
        get() = "na"

    override val placementType: String
        get() = "mraid.PLACEMENT_TYPE.INLINE"

    init {
        adView = NativeVideoWebView(context)
    }

    /** The video page loads with the ad's video URL as its base, where its `om` parameter is read. */
    override fun onAdDataReady(vponAdData: BannerAdConfig) {
        super.onAdDataReady(vponAdData)
        val webView = adView as? NativeVideoWebView ?: return
        val context = context ?: return
        val session = if (vponAdData.valid) ControllerFactory().createController(context, vponAdData.omConfig, webView) else null
        session?.createAdSession()
        adSession = session
        session?.let { addEventListener(it) }
        val listener = object : NativeVideoListener(context, session, TrackingUrlParams(vponAdData.bannerUrl)) {
            override fun onStart(duration: Float, volume: Float) {
                this@AdControllerImpl.duration = duration.toDouble()
                session?.mediaDuration = duration
                session?.volume = volume
                super.onStart(duration, volume)
            }
        }
        webView.attachBridge(this, listener)
        webView.loadDataWithBaseURL(vponAdData.bannerUrl, ResourcesHelper(context).getNativeVideoHtmlResource(), "text/html", "UTF-8", null)
        session?.addObstruction(webView)
        session?.start()
        session?.notifyAdLoaded()
        // The video's impression follows its measured exposure once it is on screen.
        trackImmediately = true
        exposureListener = ControllerExposureListener(webView, obstructViews, adKey)
        updateExposureObservers(true)
    }

    fun play() = videoCommand("play")

    fun skip() {
        videoCommand("skip")
        adSession?.skip()
    }

    fun release() {
        adSession?.release()
        AdUtils.runOnMainThread { (adView as? NativeVideoWebView)?.destroy() }
        destroy()
    }

    /** Seconds, as the page reported when the video started; 0 before that. */
    fun getDuration(): Double = duration

    private fun videoCommand(name: String) {
        (adView as? NativeVideoWebView)?.evaluateScript("javascript:try{_internal_video.$name();}catch(e){console.log(e);}")
    }

    override fun isReady() = true
}
