package pelvarix

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView

open class AdWebView(context: Context) : WebView(context), AdEvents.WebViewEventListener {
  private var currentUrl: String

  open fun evaluateScript(script: String) {
    // Posting to the main looper lets callers use this from any thread. The script runs later, not
    // before this returns.
    val handler = Handler(Looper.getMainLooper())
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
    initialScale = 0
    setBackgroundColor(Color.TRANSPARENT)
    val settings = settings
    settings.javaScriptEnabled = true
    settings.javaScriptCanOpenWindowsAutomatically = true
    settings.setSupportZoom(true)
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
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
    clearCache(true)
    clearHistory()
    // Blocking images again puts the view back in its initial no-images state.
    setBlockLoadImage(true)
  }

  override fun loadUrl(url: String) {
    Logger.d("VponWebView", "loadUrl($url) invoked!!")
    if (currentUrl == url) {
      // same URL again: add a timestamp parameter so the page is really reloaded
      val uriBuilder = Uri.parse(url).buildUpon()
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
    applySettings()
    contentDescription = "VponWebView"
    layoutParams = ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    isVerticalScrollBarEnabled = false
    // This must be set before the first loadUrl call, which compares against it.
    currentUrl = "about:blank"
  }
}
