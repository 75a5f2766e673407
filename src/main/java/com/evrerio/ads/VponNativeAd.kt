/*
 * Requests a native ad on a new thread and fills the given ad from the JSON answer with its title,
 * body, icon and cover. Listeners hear of it only after the icon and cover images are downloaded.
 * A non-200 answer, an empty body or unreadable JSON reports NO_FILL to adListener. A failed
 * request or a failed image download reports NETWORK_ERROR. A video field passes its URL to a new
 * AdControllerImpl.
 */
package com.evrerio.ads

import android.content.Context
import android.graphics.drawable.Drawable
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import pelvarix.AdControllerImpl
import pelvarix.AdUtils
import pelvarix.BannerAdConfig
import pelvarix.BaseAdController
import pelvarix.Logger
import pelvarix.RetrofitClient
import pelvarix.VponRequestParams
import pelvarix.VponWebView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A native ad: its texts and images, handed to the app once the images are downloaded. An ad with
 * a video gets an AdControllerImpl, which AdControllerHelper finds under the license key.
 */
class VponNativeAd(
    private val context: Context,
    private val licenseKey: String?,
    private val adListener: VponAdListener?,
    private val nativeAdLoadedListener: OnNativeAdLoadedListener?
) {
    interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: VponNativeAd)
    }

    /**
     * drawable stays null until the image download succeeds.
     */
    class Image(val url: String?) {
        var drawable: Drawable? = null
            internal set
    }

    var title: String? = null
        private set
    var body: String? = null
        private set
    var icon: Image? = null
        private set
    var coverUrl: String? = null
        private set
    var cover: Image? = null
        private set

    /**
     * Requests a native ad and fills nativeAd with it.
     */
    fun requestNativeAd(requestParams: VponRequestParams, nativeAd: VponNativeAd) {
        Thread {
            val url = BaseAdController.buildRequestUrl(context, licenseKey, "na", requestParams)
            RetrofitClient.getInstance(VponWebView.buildUserAgent(context)).getResponseAsync(url, object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // A body that cannot be read counts as empty, so it ends as NO_FILL rather
                    // than as a network error.
                    val body = try {
                        response.body()?.use { it.string() }
                    } catch (e: Exception) {
                        null
                    }
                    AdUtils.runOnMainThread {
                        // fill runs only for a 200 answer with a non-empty body, and a false
                        // result from fill also reports NO_FILL.
                        if (response.code() != 200 || body.isNullOrEmpty() || !nativeAd.fill(body)) {
                            nativeAd.fail(VponAdRequest.VponErrorCode.NO_FILL)
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    AdUtils.runOnMainThread { nativeAd.fail(VponAdRequest.VponErrorCode.NETWORK_ERROR) }
                }
            })
        }.start()
    }

    private fun fill(body: String): Boolean {
        try {
            val json = JSONObject(body)
            // getString throws JSONException when title, icon or cover is missing, which makes
            // fill return false. body and video are optional.
            title = json.getString("title")
            this.body = json.optString("body", null)
            icon = Image(json.getString("icon"))
            coverUrl = json.getString("cover")
            cover = Image(coverUrl)
            json.optString("video", null)?.let { video ->
                AdControllerImpl(context, licenseKey).onAdLoaded(BannerAdConfig().apply { bannerUrl = video })
            }
        } catch (e: JSONException) {
            Logger.error(TAG, "unreadable native ad: ${e.message}")
            return false
        }
        // Both URLs come from getString, so they are set once parsing succeeds. The map keys are
        // the names read back in onDownloadSuccess.
        val urls = hashMapOf("icon" to icon!!.url!!, "cover" to coverUrl!!)
        VponAdLoader.DownloadImagesTask(object : VponAdLoader.ImageDownloadListener {
            override fun onDownloadSuccess(drawablesMap: HashMap<String, Drawable>) {
                icon?.drawable = drawablesMap["icon"]
                cover?.drawable = drawablesMap["cover"]
                // onNativeAdLoaded comes before onAdLoaded.
                nativeAdLoadedListener?.onNativeAdLoaded(this@VponNativeAd)
                adListener?.onAdLoaded()
            }

            // This reports a failure after fill has already returned true.
            override fun onDownloadFailed() = fail(VponAdRequest.VponErrorCode.NETWORK_ERROR)
        }).execute(urls)
        return true
    }

    /**
     * Only adListener is told of a failure, and nativeAdLoadedListener hears nothing.
     */
    private fun fail(errorCode: VponAdRequest.VponErrorCode) {
        Logger.debug(TAG, "onAdFailedToLoad(${errorCode.errorDescription})")
        adListener?.onAdFailedToLoad(errorCode.errorCode)
    }

    companion object {
        private const val TAG = "VponNativeAd"
    }
}
