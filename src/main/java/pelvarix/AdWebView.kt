package pelvarix

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.location.Location
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

/**
 * Customized WebView for ad display purpose
 */
class AdWebView(context: Context) : VponWebView(context), AdController.AdCallback {
    var adController: AdController? = null

    @SuppressLint("JavascriptInterface")
    constructor(adController: AdController) : this(adController.context!!.applicationContext) {
        this.adController = adController
        webViewClient = VponWebViewClient(adController)
        webChromeClient = AdWebChromeClient()
        addJavascriptInterface(VponNativeBridgeImpl(adController), JsInterfaceNames.SupportResult.value)
    }

    override fun evaluateScript(script: String) {
        if (adController?.isReady() == true) {
            super.evaluateScript(script)
        }
    }

    override fun setPlacementType(placementType: String?) {
        val script = "javascript:try{window._internal_android.setPlacementType(%1\$s);}catch(e){console.log(e);}"
        val javaScriptString = String.format(script, placementType)
        evaluateScript(javaScriptString)
    }

    override fun setVideoType(videoType: Int) {
        val script = "javascript:try{window._internal_android.isVideoAd(%1\$d);}catch(e){console.log(e);}"
        val javaScriptString = String.format(Locale.TAIWAN, script, videoType)
        evaluateScript(javaScriptString)
    }

    override fun setScreenSize(width: Int, height: Int) {
        val script = "javascript:try{window._internal_android.setScreenSize(%1\$d,%2\$d);}catch(e){console.log(e);}"
        val javaScriptString = String.format(Locale.TAIWAN, script, width, height)
        evaluateScript(javaScriptString)
    }

    override fun setLocation(location: Location?) {
        location?.let {
            val script = "javascript:try{window._internal_android.setLocation(%1\$s);}catch(e){console.log(e);}"
            val data = JSONObject()
            try {
                data.put("lat", it.latitude)
                data.put("lon", it.longitude)
                data.put("type", 1)
                data.put("accuracy", it.accuracy.toDouble())
                val lastFix = ((System.currentTimeMillis() - it.time) / 1000).toDouble().roundToInt()
                data.put("lastfix", lastFix)
                val javaScriptString = String.format(script, data.toString())
                evaluateScript(javaScriptString)
            } catch (ignored: JSONException) {
            }
        }
    }

    override fun fireExposureChangeEvent2(exposed: Double, visibleRect: Rect, occludeRect: Rect?, webviewRect: Rect) {
        Logger.v(TAG, "fireExposureChangeEvent($exposed/${visibleRect.toShortString()}) invoked!!")
        val script = "javascript:try{_internal_android.onExposureChange(%1\$s,%2\$s,%3\$s,%4\$s);}catch(e){console.log(e);}"
        val visibleRectJson = JSONObject()
        val webviewRectJson = JSONObject()
        try {
            val density = DeviceInfo.getInstance(context).displayMetrics.density
            visibleRectJson.put("x", (visibleRect.left / density).roundToInt())
            visibleRectJson.put("y", (visibleRect.top / density).roundToInt())
            visibleRectJson.put("width", (visibleRect.width() / density).roundToInt())
            visibleRectJson.put("height", (visibleRect.height() / density).roundToInt())
            webviewRectJson.put("x", (webviewRect.left / density).roundToInt())
            webviewRectJson.put("y", (webviewRect.top / density).roundToInt())
            webviewRectJson.put("width", (webviewRect.width() / density).roundToInt())
            webviewRectJson.put("height", (webviewRect.height() / density).roundToInt())
            val javaScriptString = String.format(script, exposed.toString(), visibleRectJson.toString(), null, webviewRectJson.toString())
            Logger.v(TAG, "fireExposureChangeEvent javaScriptString : $javaScriptString")
            Logger.d(TAG, javaScriptString)
            evaluateScript(javaScriptString)
        } catch (ignored: JSONException) {
        }
    }

    override fun setEnvFromNative(sdkVersion: String?, appId: String?, ifa: String?, limitAdTracking: Boolean, reqId: String?, bid: String?) {
        val sdkInfo = JSONObject()
        val adInfo = JSONObject()
        try {
            sdkInfo.put("sdkVersion", sdkVersion)
            sdkInfo.put("appId", appId)
            sdkInfo.put("ifa", ifa)
            sdkInfo.put("limitAdTracking", if (limitAdTracking) "1" else "0")
        } catch (ignored: JSONException) {
        }
        try {
            adInfo.put("reqId", reqId)
            adInfo.put("bid", bid)
            adController?.let{
                if(it.isSkmNetwork()) {
                    adInfo.put("nid", "skm")
                }
            }
        } catch (ignored: JSONException) {
        }
        Logger.d(TAG, String.format("javascript:try{window._internal_android.setEnvFromNative(%1\$s,%2\$s);}catch(e){console.log(e);}", sdkInfo.toString(), adInfo.toString()))
        val javaScriptString = String.format("javascript:try{window._internal_android.setEnvFromNative(%1\$s,%2\$s);}catch(e){console.log(e);}", sdkInfo.toString(), adInfo.toString())
        evaluateScript(javaScriptString)
    }

    override fun noticeExpand() {
        evaluateScript("javascript:try{window._internal_android.noticeExpand();}catch(e){console.log(e);}")
    }

    override fun notifyDeviceReady() {
        evaluateScript("javascript:try{window._internal_android.onDeviceReady();}catch(e){console.log(e);}")
    }

    companion object {
        private const val TAG = "VponWebView"
    }
}
