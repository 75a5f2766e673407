/*
 * Picks a measurement session from the ad type in an AdVerificationConfig. WebView-based types
 * wrap the given WebView, and script-based types take the config's verification list. The boolean
 * passed along marks native media. A null config or an unmatched ad type returns null, so callers
 * must cope with having no session.
 */
package pelvarix

import android.content.Context
import android.webkit.WebView

class ControllerFactory {

    fun createController(
        context: Context,
        measurementConfig: AdVerificationConfig?,
        mraidWebView: WebView?
    ): BaseMeasurementSession? {
        return when {
            measurementConfig?.adType == AdVerificationConfig.dataAttr ->
                createWebController(context, mraidWebView, false)
            measurementConfig?.adType == AdVerificationConfig.dataVersionAttr ->
                createWebController(context, mraidWebView, true)
            measurementConfig?.adType == AdVerificationConfig.nameAttr ->
                createSessionController(context, measurementConfig!!.verifications, false)
            // Both of these ad types lead to the same native-media session path.
            measurementConfig?.adType == AdVerificationConfig.nameVersionAttr ||
                    measurementConfig?.adType == AdVerificationConfig.versionAttr  ->
                createSessionController(context, measurementConfig!!.verifications, true)
            else -> null
        }
    }

    fun createWebController(context: Context, webView: WebView?, nativeMedia: Boolean): BaseMeasurementSession {
        return WebViewMeasurementSession(context, webView, nativeMedia)
    }

    fun createSessionController(context: Context, verificationList: List<OmVerification>?, nativeMedia: Boolean): BaseMeasurementSession {
        return OpenMeasurementController(context, verificationList, nativeMedia)
    }
}
