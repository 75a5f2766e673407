/*
 * Tracks a WebView's page loads for an AdController. It reports page start, banner-page finish,
 * banner-page errors and a 3000 ms load timeout to the controller's WebViewListener, and serves a
 * bundled MRAID script when mraid.js is requested. onPageStarted resets pageLoadPending and
 * timeoutFired and schedules onPageTimeout. onPageFinished and the banner error paths clear
 * pageLoadPending, so a later timeout does nothing. A timeout that fires while the page is pending
 * sets timeoutFired, which stops a late finish from also being reported.
 */
package pelvarix

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.evrerio.ads.VponAdRequest
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

internal class VponWebViewClient(private val adController: AdController) : WebViewClient() {
    private val webViewListener: AdController.WebViewListener = adController.webViewListener
    private var pageLoadPending: Boolean = true
    private var timeoutFired: Boolean = false
    private var timeoutCheck: Runnable? = null

    override fun onLoadResource(view: WebView?, url: String) {
        super.onLoadResource(view, url)
        Logger.debug(TAG, "onLoadResource($url)")
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        Logger.debug(TAG, "onReceivedError: $description")
        val data = adController.adData
        // Only a failure of the banner URL itself fails the ad, while failed sub-resources are
        // just logged. With null adData the comparison is null against failingUrl and never
        // matches.
        if (data?.bannerUrl == failingUrl) {
            pageLoadPending = false
            adController.notifyAdFailedToLoad(VponAdRequest.VponErrorCode.NETWORK_ERROR)
        }
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        Logger.debug(TAG, "onReceivedError errorCode: ${error.errorCode}, description: ${error.description}")
        val data = adController.adData
        // Both sides are compared as strings, so the request Uri matches the banner URL by its
        // text form.
        if (data != null && data.bannerUrl.toString() == request.url.toString()) {
            pageLoadPending = false
            adController.notifyAdFailedToLoad(VponAdRequest.VponErrorCode.NETWORK_ERROR)
        }
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        val lastPathSegment = request.url?.lastPathSegment
        // Any URL with a last path segment is checked here. A null result lets the WebView load
        // the request normally, so only a segment equal to mraid.js is served locally.
        return if (lastPathSegment != null) interceptMraidRequest(lastPathSegment) else super.shouldInterceptRequest(view, request)
    }

    private fun interceptMraidRequest(segment: String): WebResourceResponse? {
        Logger.debug(TAG, ">>>>>>> shouldInterceptRequest $segment")
        return if ("mraid.js" == segment) {
            Logger.debug(TAG, "include mraid.js")
            // A request for mraid.js is what marks the ad as ready.
            adController.adReady = true
            WebResourceResponse("text/html", "UTF-8", openMraidStream())
        } else {
            null
        }
    }

    private fun openMraidStream(): InputStream? {
        return try {
            val context = adController.context
            val resourceHelper = ResourcesHelper(context)
            // The script text is copied into a byte array, so the returned stream stays readable
            // after both streams are closed. The result is null when the resource is missing or
            // copying throws.
            resourceHelper.getMraidJsResource()
                ?.byteInputStream()?.use { jsResource ->
                    ByteArrayOutputStream().use { outputStream ->
                        jsResource.copyTo(outputStream)
                        outputStream.toByteArray().inputStream()
                    }
                }
        } catch (e: IOException) {
            Logger.error(TAG, "Error combining MRAID resources: ${e.message}", e)
            null
        }
    }

    override fun onPageStarted(webView: WebView?, url: String, bitmap: Bitmap?) {
        Logger.debug(TAG, "onPageStarted($url) invoked!!")
        super.onPageStarted(webView, url, bitmap)
        // An about:blank start is not forwarded, but it still resets both flags and restarts the
        // timer below.
        if ("about:blank" != url && webView != null) {
            webViewListener.onPageStarted(webView)
        }
        pageLoadPending = true
        timeoutFired = false
        // Each page start posts its own 3000 ms check in place of the earlier one, which no longer
        // fires.
        webView?.removeCallbacks(timeoutCheck)
        // The check captures this client and the WebView. With a null WebView, timeoutCheck
        // becomes null and nothing is scheduled.
        timeoutCheck = webView?.let { Runnable { onPageTimeout(this, it) } }
        webView?.postDelayed(timeoutCheck, PAGE_LOAD_TIMEOUT_MILLIS)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        Logger.debug(TAG, "onPageFinished($url) invoked!!")
        super.onPageFinished(view, url)

        val adData = adController.adData
        val bannerUrl = adData?.bannerUrl

        if (bannerUrl == null) {
            Logger.debug(TAG, "getAdData or getBannerUrl is null, WebViewStateListener.onPageFinished skipped")
            return
        }

        // Only a non-empty URL containing https clears the pending flag, so a plain http finish
        // leaves the timeout armed. Finishing the banner URL at 2000 ms reports onPageFinished,
        // and the 3000 ms check then does nothing. Finishing after the timeout clears the flag but
        // reports nothing.
        if (!view.url.isNullOrEmpty() && !url.isNullOrEmpty() && url.contains("https")) {
            pageLoadPending = false
            if (bannerUrl == url && !timeoutFired) {
                webViewListener.onPageFinished(view)
            }
        } else {
            Logger.debug(TAG, "Invalid url or url doesn't contain https, WebViewStateListener.onPageFinished skipped")
        }
    }

    companion object {
        private const val TAG: String = "VponWebViewClient"
        private const val PAGE_LOAD_TIMEOUT_MILLIS: Long = 3000
        /**
         * This runs PAGE_LOAD_TIMEOUT_MILLIS after the latest page start. It reports onTimeout
         * only if no https finish or banner error has cleared pageLoadPending by then.
         */
        private fun onPageTimeout(client: VponWebViewClient, webView: WebView) {
            if (client.pageLoadPending) {
                Logger.debug(TAG, "onPageStarted load page timeout")
                client.webViewListener.onTimeout(webView)
                client.timeoutFired = true
            }
        }
    }
}
