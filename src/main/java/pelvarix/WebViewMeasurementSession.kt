/*
 * Builds an HTML Open Measurement session around a WebView and sends the loaded event once; the
 * base class handles events and lifecycle.
 */
package pelvarix

import android.content.Context
import android.webkit.WebView
import com.iab.omid.library.vpon.adsession.AdSessionContext

/**
 * A session whose verification scripts run in the ad's own page.
 */
class WebViewMeasurementSession(context: Context?, private val webView: WebView?, nativeMedia: Boolean) :
    BaseMeasurementSession(context, nativeMedia) {

    override fun createAdSession() {
        val context = contextRef.get()
        // With no context, no WebView or an inactive SDK, a null session is set, which clears the
        // event objects.
        val session = if (context != null && webView != null && activate(context)) {
            openSession(AdSessionContext.createHtmlAdSessionContext(partner, webView, null, ""), isVideo)
        } else null
        setAdSession(session)
        // Clearing ready lets the next start() start this new session.
        markReady(false)
    }

    /** loaded() goes out once per session. */
    override fun notifyAdLoaded() {
        val adEvents = currentAdEvent ?: return
        if (isLoadedCalled) return
        // The flag is set only after loaded() succeeds on the main thread, so a failed attempt can
        // be tried again.
        AdUtils.runOnMainThread {
            try {
                adEvents.loaded()
                isLoadedCalled = true
            } catch (e: IllegalStateException) {
                Logger.debug("OPEN-MEASUREMENT", "doAdEventLoaded fail: ${e.message}")
            }
        }
    }
}
