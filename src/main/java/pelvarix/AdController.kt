package pelvarix

import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.webkit.WebView

/**
 * What the ad's web view, its client and the script bridges see of the controller behind them.
 */
abstract class AdController(context: Context, adKey: String?) : AbsVponAdController<BannerAdConfig>(context, adKey) {

    /** The orientation the creative asks for through its orientation properties. */
    enum class DisplayMode(val value: String) {
        NONE("none"),
        PORTRAIT("portrait"),
        LANDSCAPE("landscape")
    }

    /** Calls into the creative's script that the controller makes on the ad web view. */
    interface AdCallback : AdEvents.WebViewEventListener {
        fun setPlacementType(placementType: String?)

        fun setVideoType(videoType: Int)

        fun setScreenSize(width: Int, height: Int)

        fun setLocation(location: Location?)

        fun fireExposureChangeEvent(exposed: Double, visibleRect: Rect, occludeRect: Rect?, webviewRect: Rect)

        fun setEnvFromNative(sdkVersion: String?, appId: String?, ifa: String?, limitAdTracking: Boolean, reqId: String?, bid: String?)

        fun noticeExpand()

        fun notifyDeviceReady()
    }

    /** Loading of the ad's page, as the web view client sees it. */
    interface WebViewListener {
        fun onPageStarted(webView: WebView)

        fun onPageFinished(webView: WebView)

        fun onTimeout(webView: WebView)
    }

    /** Calls into a video page's script. */
    interface ExposureChangedListener {
        fun onExposureChanged(exposedPercentage: Double, visibleViewableRectOnScreen: Rect, obstructionRects: Rect?, adViewRectOnScreen: Rect)

        fun onEnterFullScreen()

        fun onBackButtonClicked()
    }

    abstract val adType: String

    abstract val placementType: String

    abstract val webViewListener: WebViewListener

    /** The creative may turn the back button off until it is done. */
    var isBackButtonEnabled = true

    val viewablePercentage: Double
        get() = visibleRatio

    val adConfig: BannerAdConfig?
        get() = adData

    /** Whether the ad's page has finished loading, so scripts may run in it. */
    abstract fun isReady(): Boolean

    open fun isSkmNetwork() = false

    abstract fun onClick(x: String, y: String)

    abstract fun afterClick()

    abstract fun applyConfig(config: BannerAdConfig)

    abstract fun closeAd()

    abstract fun close()

}
