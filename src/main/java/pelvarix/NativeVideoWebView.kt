/*
 * A WebView that hosts the native video ad page and links it two ways. Page script calls native
 * code through the NativeBridge registered by attachBridge. Native code drives the page by
 * evaluating javascript: strings that call functions on the page's _internal_video object, for
 * exposure changes, entering fullscreen and the back button. Each pushed script wraps its call in
 * try/catch and logs to the console, so an error in the page is not thrown out of the script.
 */
package pelvarix

import android.content.Context
import android.graphics.Rect
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.roundToInt

internal class NativeVideoWebView : VponWebView, AdController.ExposureChangedListener {

    constructor(context: Context) : super(context)

    /**
     * Network images are allowed, so images the ad page loads from the network still render.
     */
    init {
        settings.blockNetworkImage = false
    }

    /**
     * Per the WebView API, an added interface becomes visible to script only after the next page
     * load, so this should run before the ad page is loaded.
     */
    fun attachBridge(vponAdController: AdController, videoEvents: VideoEventHandler) {
        // Page script reaches the NativeBridge methods under VponNativeBridge.SupportResult.value.
        addJavascriptInterface(NativeBridge(vponAdController, videoEvents), VponNativeBridge.SupportResult.value)
    }

    /**
     * Rects arrive in screen pixels and are divided by the display density, then rounded, before
     * going to script. For example, left 301 px at density 2.0 gives x 151 (150.5 rounds up). The
     * third script argument is always the literal null, and the percentage is sent as its Double
     * text.
     */
    override fun onExposureChanged(exposedPercentage: Double, visibleViewableRectOnScreen: Rect, obstructionRects: Rect?, adViewRectOnScreen: Rect) {
        Logger.d("VponWebView", "fireExposureChangeEvent($exposedPercentage/${visibleViewableRectOnScreen.toShortString()}) invoked!!")
        val visibleRectJson = JSONObject()
        val adRectJson = JSONObject()
        var javaScriptString: String? = null
        try {
            val density = DeviceInfo.getInstance(context).getDisplayMetrics().density
            visibleRectJson.put("x", (visibleViewableRectOnScreen.left / density).roundToInt())
            visibleRectJson.put("y", (visibleViewableRectOnScreen.top / density).roundToInt())
            visibleRectJson.put("width", (visibleViewableRectOnScreen.width() / density).roundToInt())
            visibleRectJson.put("height", (visibleViewableRectOnScreen.height() / density).roundToInt())
            adRectJson.put("x", (adViewRectOnScreen.left / density).roundToInt())
            adRectJson.put("y", (adViewRectOnScreen.top / density).roundToInt())
            adRectJson.put("width", (adViewRectOnScreen.width() / density).roundToInt())
            adRectJson.put("height", (adViewRectOnScreen.height() / density).roundToInt())
            javaScriptString = java.lang.String.format("javascript:try{_internal_video.onExposureChange(%1\$s,%2\$s,%3\$s,%4\$s);}catch(e){console.log(e);}", exposedPercentage.toString(),
                    visibleRectJson.toString(), "null", adRectJson.toString())
            Logger.d("VponWebView", "fireExposureChangeEvent javaScriptString : $javaScriptString")
            evaluateScript(javaScriptString)
        } catch (e: JSONException) {
        }
    }

    override fun onEnterFullScreen() {
        val javaScriptString = "javascript:try{_internal_video.enterFullscreen();}catch(e){console.log(e);}"
        Logger.d("VponWebView", "fireEnterFullScreen")
        evaluateScript(javaScriptString)
    }

    override fun onBackButtonClicked() {
        val backBtnClk = "javascript:try{_internal_video.backBtnClk();}catch(e){console.log(e);}"
        Logger.d("VponWebView", "fireBackButtonClicked")
        evaluateScript(backBtnClk)
    }
}
