/*
 * Provides the ad WebView and its base class. VponWebView applies fixed WebView settings in its
 * init block, remembers the last URL it loaded, and sends each script to the page by posting
 * evaluateJavascript to the main thread. AdWebView adds a controller-backed constructor that wires
 * up the WebView client, the chrome client and a JavaScript bridge. It answers the controller's
 * callbacks by formatting calls into window._internal_android wrapped in try/catch. Because
 * AdWebView overrides evaluateScript, each script from either class, including the inherited
 * fire*Event calls, is dropped unless a controller exists and reports ready.
 */
package pelvarix

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

/**
 * Customized WebView for ad display purpose
 */
class AdWebView(context: Context) : VponWebView(context), AdController.AdCallback {
    /**
     * This is null when the view is built with the plain context constructor; in that case
     * evaluateScript drops every script.
     */
    var adController: AdController? = null

    @SuppressLint("JavascriptInterface")
    constructor(adController: AdController) : this(adController.context!!.applicationContext) {
        this.adController = adController
        webViewClient = VponWebViewClient(adController)
        webChromeClient = AdWebChromeClient()
        // Exposes VponNativeBridgeImpl to page scripts under the name held in
        // VponNativeBridge.SupportResult.value.
        addJavascriptInterface(VponNativeBridgeImpl(adController), VponNativeBridge.SupportResult.value)
    }

    override fun evaluateScript(script: String) {
        // A null controller, or one that is not ready, makes this a silent no-op. Nothing is
        // queued, so any script sent before the controller is ready is lost.
        if (adController?.isReady() == true) {
            super.evaluateScript(script)
        }
    }

    override fun setPlacementType(placementType: String?) {
        val script = "javascript:try{window._internal_android.setPlacementType(%1\$s);}catch(e){console.log(e);}"
        // The value is inserted as raw script text, so it reaches the call exactly as given; a
        // null placementType becomes the word null.
        val javaScriptString = String.format(script, placementType)
        evaluateScript(javaScriptString)
    }

    override fun setVideoType(videoType: Int) {
        val script = "javascript:try{window._internal_android.isVideoAd(%1\$d);}catch(e){console.log(e);}"
        // A fixed locale keeps the integer formatting independent of the device's default locale.
        val javaScriptString = String.format(Locale.TAIWAN, script, videoType)
        evaluateScript(javaScriptString)
    }

    override fun setScreenSize(width: Int, height: Int) {
        val script = "javascript:try{window._internal_android.setScreenSize(%1\$d,%2\$d);}catch(e){console.log(e);}"
        val javaScriptString = String.format(Locale.TAIWAN, script, width, height)
        evaluateScript(javaScriptString)
    }

    override fun setLocation(location: Location?) {
        // A null location sends nothing to the page.
        location?.let {
            val script = "javascript:try{window._internal_android.setLocation(%1\$s);}catch(e){console.log(e);}"
            val data = JSONObject()
            try {
                data.put("lat", it.latitude)
                data.put("lon", it.longitude)
                data.put("type", 1)
                data.put("accuracy", it.accuracy.toDouble())
                // This is the age of the fix in whole seconds. The Long division truncates first,
                // so 4,900 ms since the fix gives 4, not 5.
                val lastFix = ((System.currentTimeMillis() - it.time) / 1000).toDouble().roundToInt()
                data.put("lastfix", lastFix)
                // Any JSONException, such as one thrown for a non-finite coordinate, skips the
                // script entirely.
                val javaScriptString = String.format(script, data.toString())
                evaluateScript(javaScriptString)
            } catch (ignored: JSONException) {
            }
        }
    }

    override fun fireExposureChangeEvent(exposed: Double, visibleRect: Rect, occludeRect: Rect?, webviewRect: Rect) {
        Logger.v(TAG, "fireExposureChangeEvent($exposed/${visibleRect.toShortString()}) invoked!!")
        val script = "javascript:try{_internal_android.onExposureChange(%1\$s,%2\$s,%3\$s,%4\$s);}catch(e){console.log(e);}"
        val visibleRectJson = JSONObject()
        val webviewRectJson = JSONObject()
        try {
            // Pixels are divided by the display density and rounded. With density 2.0, a left edge
            // of 101 px becomes 50.5 and rounds to 51.
            val density = DeviceInfo.getInstance(context).getDisplayMetrics().density
            visibleRectJson.put("x", (visibleRect.left / density).roundToInt())
            visibleRectJson.put("y", (visibleRect.top / density).roundToInt())
            visibleRectJson.put("width", (visibleRect.width() / density).roundToInt())
            visibleRectJson.put("height", (visibleRect.height() / density).roundToInt())
            webviewRectJson.put("x", (webviewRect.left / density).roundToInt())
            webviewRectJson.put("y", (webviewRect.top / density).roundToInt())
            webviewRectJson.put("width", (webviewRect.width() / density).roundToInt())
            webviewRectJson.put("height", (webviewRect.height() / density).roundToInt())
            // The third argument is formatted from null, so the page always receives null there
            // and occludeRect is not sent.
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
        // The separate try blocks keep a failure in one object from discarding the other.
        // JSONObject.put with a null value removes the key, so null arguments are simply absent
        // from the JSON.
        try {
            sdkInfo.put("sdkVersion", sdkVersion)
            sdkInfo.put("appId", appId)
            sdkInfo.put("ifa", ifa)
            // This is sent as the string 1 or 0, not as a JSON boolean.
            sdkInfo.put("limitAdTracking", if (limitAdTracking) "1" else "0")
        } catch (ignored: JSONException) {
        }
        try {
            adInfo.put("reqId", reqId)
            adInfo.put("bid", bid)
            adController?.let{
                // The nid key is added only for a controller reporting an skm network; with no
                // controller it is omitted.
                if(it.isSkmNetwork()) {
                    adInfo.put("nid", "skm")
                }
            }
        } catch (ignored: JSONException) {
        }
        // Logs the same script that the next line builds and evaluates.
        Logger.d(TAG, String.format("javascript:try{window._internal_android.setEnvFromNative(%1\$s,%2\$s);}catch(e){console.log(e);}", sdkInfo.toString(), adInfo.toString()))
        val javaScriptString = String.format("javascript:try{window._internal_android.setEnvFromNative(%1\$s,%2\$s);}catch(e){console.log(e);}", sdkInfo.toString(), adInfo.toString())
        evaluateScript(javaScriptString)
    }

    override fun noticeExpand() {
        evaluateScript("javascript:try{window._internal_android.noticeExpand();}catch(e){console.log(e);}")
    }

    /**
     * Like every script in this class, this reaches the page only once the controller is ready.
     */
    override fun notifyDeviceReady() {
        evaluateScript("javascript:try{window._internal_android.onDeviceReady();}catch(e){console.log(e);}")
    }

    companion object {
        /**
         * Uses the same text as the literal tag that VponWebView uses in its own logging.
         */
        private const val TAG = "VponWebView"
    }
}

/**
 * Can be used on its own with a plain context. Its fire*Event methods all route through
 * evaluateScript, so a subclass override of that method decides whether they run.
 */
open class VponWebView(context: Context) : WebView(context), AdEvents.WebViewEventListener {
  /**
   * Holds the last URL loaded through the non-repeat branch of loadUrl and is read only there, to
   * detect a repeated load.
   */
  private var currentUrl: String

  open fun evaluateScript(script: String) {
    // Posting to the main looper lets callers use this from any thread. The script runs later, not
    // before this returns.
    val handler = Handler(Looper.getMainLooper())
    // The result callback is null, so any value the script returns is discarded.
    handler.post { evaluateJavascript(script, null) }
  }

  override fun fireImpressionEvent() {
    Logger.d("VponWebView", "fireImpressionEvent")
    // The try/catch means a missing page bridge only logs to the page console.
    val script = "javascript:try{window._internal_android.onImpression();}catch(e){console.log(e);}"
    evaluateScript(script)
  }

  override fun fireResumeEvent() {
    Logger.d("VponWebView", "fireResumeEvent")
    val script = "javascript:try{window._internal_android.onResume();}catch(e){console.log(e);}"
    evaluateScript(script)
  }

  override fun firePauseEvent() {
    Logger.d("VponWebView", "firePauseEvent")
    val script = "javascript:try{window._internal_android.onPause();}catch(e){console.log(e);}"
    evaluateScript(script)
  }

  override fun fireShowEvent() {
    Logger.d("VponWebView", "fireShowEvent")
    val script = "javascript:try{window._internal_android.onShow();}catch(e){console.log(e);}"
    evaluateScript(script)
  }

  @SuppressLint("SetJavaScriptEnabled")
  fun applySettings() {
    // set initial scale
    setInitialScale(0)
    // With a transparent background, whatever lies behind the view shows through until the page
    // paints.
    setBackgroundColor(Color.TRANSPARENT)
    val settings = settings
    settings.javaScriptEnabled = true
    settings.javaScriptCanOpenWindowsAutomatically = true
    settings.setSupportZoom(true)
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    // Media may start without a user gesture, so video in the page can play automatically.
    settings.mediaPlaybackRequiresUserGesture = false
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    settings.domStorageEnabled = true

    // security
    settings.allowFileAccess = false
    settings.allowContentAccess = false

    // cache setting
    settings.cacheMode = WebSettings.LOAD_DEFAULT
    settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
    settings.setGeolocationEnabled(true)
    settings.databaseEnabled = true
    // Network images stay blocked until setBlockLoadImage(false) is called.
    settings.blockNetworkImage = true
  }

  fun resetView() {
    // Passing true also removes the disk cache files, not only the in-memory cache.
    clearCache(true)
    clearHistory()
    // Blocking images again puts the view back in its initial no-images state.
    setBlockLoadImage(true)
  }

  override fun loadUrl(url: String) {
    Logger.d("VponWebView", "loadUrl($url) invoked!!")
    // URLs are compared as exact strings, so a URL that differs only in case or parameter order
    // counts as new.
    if (currentUrl == url) {
      // same URL again: add a timestamp parameter so the page is really reloaded
      val uriBuilder = Uri.parse(url).buildUpon()
      // currentUrl is not updated here. A third load of the same URL therefore also matches and
      // gets a fresh timestamp of its own, and the parameter never piles up.
      uriBuilder.appendQueryParameter("_dynamic", System.currentTimeMillis().toString())
      super.loadUrl(uriBuilder.toString())
    } else {
      super.loadUrl(url)
      currentUrl = url
    }
  }

  fun setBlockLoadImage(blocked: Boolean) {
    settings.blockNetworkImage = blocked
  }

  companion object {
    /**
     * Builds a user agent from the platform default, escaping every character outside codes 32 to
     * 126.
     */
    fun buildUserAgent(context: Context?): String {
      var userAgent: String? = null
      // If the platform lookup throws, the JVM "http.agent" property is used instead. If both give
      // null, the result is only the suffix.
      userAgent = try {
        WebSettings.getDefaultUserAgent(context)
      } catch (e: Exception) {
        System.getProperty("http.agent")
      }
      val buffer = StringBuilder()
      if (userAgent != null) {
        var i = 0
        val length = userAgent.length
        while (i < length) {
          val c = userAgent[i]
          // keep printable ASCII, escape everything else as \uXXXX
          if (c.toInt() > 31 && c.toInt() < 127) {
            buffer.append(c)
          } else {
            buffer.append(String.format("\\u%04x", c.toInt()))
          }
          i++
        }
      }
      // This is appended directly after the last character, with no separator.
      buffer.append("(Mobile; pelvarix-sdk-a-v5.7.4)")
      return buffer.toString()
    }
  }

  init {
    // Runs before currentUrl is assigned below; applySettings does not read it.
    applySettings()
    contentDescription = "VponWebView"
    // By default the view fills its parent in both directions.
    layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    isVerticalScrollBarEnabled = false
    // This must be set before the first loadUrl call, which compares against it.
    currentUrl = "about:blank"
  }
}
