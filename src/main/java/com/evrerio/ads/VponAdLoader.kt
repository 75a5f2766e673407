/*
 * Builds a native ad loader and fetches ad images. Callers set up a Builder with a context, a
 * license key and listeners, call build, then loadAd, which creates a new VponNativeAd for each
 * request and passes it the request parameters. DownloadImagesTask fetches a keyed map of URLs on
 * the IO dispatcher and reports back on the main thread through ImageDownloadListener.
 * downloadAndDisplayImage fetches a single image and sets it on an ImageView from the main thread.
 */
package com.evrerio.ads

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.widget.ImageView
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pelvarix.Logger

class VponAdLoader private constructor(
    private val context: Context,
    private val licenseKey: String?,
    private val adListener: VponAdListener?,
    private val nativeAdLoadedListener: VponNativeAd.OnNativeAdLoadedListener?
) {
    /**
     * Both listeners start as null through the public constructor; each with-method sets one and
     * returns the same builder, so calls can be chained before build.
     */
    data class Builder private constructor(
        var context: Context,
        var licenseKey: String?,
        private var adListener: VponAdListener?,
        private var onVponNativeAdLoadedListener: VponNativeAd.OnNativeAdLoadedListener?
    ) {
        constructor(context: Context, licenseKey: String?) : this(context, licenseKey, null, null)
        fun withAdListener(listener: VponAdListener) = apply { this.adListener = listener }
        fun forNativeAd(listener: VponNativeAd.OnNativeAdLoadedListener) = apply { this.onVponNativeAdLoadedListener = listener }
        fun build() = VponAdLoader(context, licenseKey, adListener, onVponNativeAdLoadedListener)
    }
    /**
     * Each instance reports to a single listener, and every execute call launches in this
     * instance's one main-thread scope.
     */
    class DownloadImagesTask(private val mListener: ImageDownloadListener) {
        private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())

        /**
         * The result is all or nothing: if any URL fails, the whole result is null instead of a
         * partial map. An empty input gives an empty map, which still counts as success.
         */
        suspend fun downloadImages(urlsMap: HashMap<String, String>): HashMap<String, Drawable>? {
            return withContext(Dispatchers.IO) {
                val drawablesMap: HashMap<String, Drawable> = HashMap()
                try {
                    for (key in urlsMap.keys) {
                        drawablesMap[key] = downloadDrawable(urlsMap[key])
                    }
                    drawablesMap
                } catch (e: Exception) {
                    Logger.error("DownloadImagesTask", e.message ?: "Unknown error", e)
                    null
                }
            }
        }

        // Helper function for downloading a Drawable from a URL.
        fun downloadDrawable(url: String?): Drawable {
            // If the bytes cannot be decoded, decodeStream returns null, so the density assignment
            // throws and downloadImages turns that into a null result.
            val stream = URL(url).openStream()
            val bitmap = stream.use { BitmapFactory.decodeStream(it) }
            // Marking the bitmap as 160 dpi lets BitmapDrawable scale it to the screen density, so
            // a 100-pixel-wide image reports 300 pixels on a 480 dpi screen.
            bitmap.density = DisplayMetrics.DENSITY_DEFAULT
            return BitmapDrawable(Resources.getSystem(), bitmap)
        }

        /**
         * The listener runs on the main thread because the scope uses Dispatchers.Main, while the
         * download itself switches to IO.
         */
        fun execute(urlsMap: HashMap<String, String>) {
            scope.launch {
                val drawablesMap = downloadImages(urlsMap)
                if (drawablesMap != null) {
                    mListener.onDownloadSuccess(drawablesMap)
                } else {
                    mListener.onDownloadFailed()
                }
            }
        }
    }

    interface ImageDownloadListener {
        fun onDownloadSuccess(drawablesMap: HashMap<String, Drawable>)
        fun onDownloadFailed()
    }

    /**
     * To request a native ad.
     * @param adRequest the ad request with user target info
     */
    fun loadAd(adRequest: VponAdRequest) {
        Logger.debug(
            TAG, "loadAd invoked!!"
        )
        val nativeAd =
            VponNativeAd(context, licenseKey, adListener, nativeAdLoadedListener)
        nativeAd.requestNativeAd(adRequest.requestParams, nativeAd)
    }


    fun getNativeAdCoverUrl(nativeAd: VponNativeAd?) : String?{
        return nativeAd?.coverUrl
    }

    companion object {
        private const val TAG = "VponAdLoader"

        @JvmStatic
        fun downloadAndDisplayImage(image: VponNativeAd.Image?, imageView: ImageView) {
            // The literal string "null" is treated the same as a missing URL.
            if (image == null || image.url == null || image.url == "null")
            {
                Logger.error(
                    TAG,
                    "downloadAndDisplayImage [ (image == null || image.getUrl() == null) || image.getUrl().equals(\"null\") ]"
                )
            }
            else {
                // The fetch runs on IO, and only the view update switches to the main thread,
                // since Android views must be touched there.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val url = URL(image.url)
                        val bitmap = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                        withContext(Dispatchers.Main) {
                            imageView.setImageBitmap(bitmap)
                        }
                    } catch (e: IOException) {
                        // A malformed URL or a failed download leaves the image view unchanged.
                    }
                }
            }
        }
    }
}
