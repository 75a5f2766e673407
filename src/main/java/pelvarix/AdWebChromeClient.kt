/*
 * A chrome client for ad pages that filters the page's console output by level and refuses every
 * browser geolocation request.
 */
package pelvarix

import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient

class AdWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Returning true marks non-error console messages as handled, so only error-level messages
        // go on to the default handling.
        return consoleMessage.messageLevel() != ConsoleMessage.MessageLevel.ERROR
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        callback.invoke(origin, false, false) // No web geolocation for ad pages; the bridge's getLocation serves them
    }
}
