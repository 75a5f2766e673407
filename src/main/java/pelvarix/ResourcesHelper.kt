/*
 * Supplies the text that ad WebViews load: the native video HTML template, the MRAID script and
 * the Open Measurement service script. Each getter checks a last-check timestamp in
 * SharedPreferences. When that timestamp is missing or at least 24 hours old, the getter starts a
 * background thread that downloads the resource and caches it together with a fresh timestamp. The
 * current call still returns the cached text, or else a bundled asset or a direct download, so a
 * refresh only takes effect on a later call. The Context is held weakly; once it is gone,
 * preferences are null, an update is always requested and the asset or fetch helpers receive null.
 */
package pelvarix

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal class ResourcesHelper(context: Context?) {
    /**
     * A weak reference avoids holding the Context alive through this helper.
     */
    private var contextRef: WeakReference<Context?> = WeakReference(context)
    fun getNativeVideoHtmlResource(): String {
        Logger.d("ResourcesHelper", "getNativeVideoHtmlResource invoked!!")
        // The vpon.adserver system property, when set, replaces the default server root.
        val tempURl = System.getProperty("vpon.adserver", "https://m.adsdk.example") + "/tpl/nativead-video-tpl-v2.html"
        val mAdsdkShare = contextRef.get()?.getSharedPreferences("_vpon_0pen_measurement", Context.MODE_PRIVATE)
        if (shouldUpdateNativeVideoHtml(mAdsdkShare)) {
            // A fire-and-forget thread; nothing waits for it, so the value returned below is read
            // before this download can store anything.
            Thread(UpdateNativeVideoHtmlRunnable(mAdsdkShare, tempURl)).start()
        } else {
            Logger.e("ResourcesHelper", "getNativeVideoHtmlResource.doesn't need update this time")
        }
        val lastTimeMark = mAdsdkShare?.getLong("_vpon_native_video_html_last_check_time", 0L) ?: 0L
        Logger.d("ResourcesHelper", "getNativeVideoHtmlResource.lastTimeMark : $lastTimeMark")
        val htmlResource = mAdsdkShare?.getString("_vpon_native_video_html", "") ?: ""
        Logger.d("ResourcesHelper", "getNativeVideoHtmlResource.htmlResource : $htmlResource")
        // The cache is used only when both a nonzero timestamp and nonempty text exist; otherwise
        // the bundled vpon_native_video.html asset is read.
        return if (lastTimeMark != 0L && htmlResource.isNotEmpty()) {
            Logger.d("ResourcesHelper", "------> getNativeVideoHtmlResource from sharedPreference")
            htmlResource
        } else {
            AdUtils.readAssetText(contextRef.get(), "vpon_native_video.html")
        }
    }

    /**
     * When an update is due, this starts a background refresh and also downloads the script on the
     * calling thread, so that branch blocks on the network and can throw IOException. Otherwise it
     * returns the cached script, or downloads it directly if nothing is cached.
     */
    @Throws(IOException::class)
    fun getMraidJsResource(): String? {
        Logger.d("ResourcesHelper", "getMraidJsResource invoked!!")
        val tempURl = System.getProperty("vpon.adserver", "https://m.adsdk.example") + "/sdk/a-mraid3.js"
        val mAdsdkShare = contextRef.get()?.getSharedPreferences("_vp0n_mraid", Context.MODE_PRIVATE)
        return if (shouldUpdateMraidJs(mAdsdkShare)) {
            // An eight-digit year-month-day stamp becomes the query string of the background
            // fetch, so that URL changes once per calendar day.
            val mDateformat = SimpleDateFormat("yyyyMMdd", Locale.TAIWAN).format(Calendar.getInstance().time)
            Thread(UpdateServiceJsRunnable(mAdsdkShare, "$tempURl?$mDateformat")).start()
            return (AdUtils.fetchBody(contextRef.get(), tempURl))
        } else {
            Logger.e("ResourcesHelper", "getMraidJsResource.doesn't need update this time")
            val lastTimeMark = mAdsdkShare?.getLong("_vpon_JS_last_check_time", 0L) ?: 0L
            Logger.d("ResourcesHelper", "getMraidJsResource.lastTimeMark : $lastTimeMark")
            var htmlResource = mAdsdkShare?.getString("_vpon_Js", "") ?: ""
            Logger.d("ResourcesHelper", "getMraidJsResource.serviceJs : $htmlResource")
            return if (lastTimeMark != 0L && htmlResource.isNotEmpty()) {
                Logger.d("ResourcesHelper", "------> getMraidJsResource from sharedPreference")
                htmlResource
            } else {
                return AdUtils.fetchBody(contextRef.get(), tempURl)
            }
        }
    }

    /**
     * Null preferences force an update. A missing key reads as 0, so the elapsed time is huge and
     * an update is due. For example, a check 23 hours ago gives 82,800,000 ms, below the
     * 86,400,000 ms window, so it returns false. A timestamp ahead of the clock gives a negative
     * difference and also returns false.
     */
    private fun shouldUpdateNativeVideoHtml(preferences: SharedPreferences?): Boolean {
        val lastTimeMark = preferences?.getLong("_vpon_native_video_html_last_check_time", 0L) ?: run {
            return true
        }
        Logger.d("ResourcesHelper", "native-video-html-lastTimeMark : $lastTimeMark")

        return if (System.currentTimeMillis() - lastTimeMark < 24 * 60 * 60 * 1000L) {
            false
        } else {
            true
        }
    }

    /**
     * Same 24-hour rule as above, applied to the _vpon_JS_last_check_time key of whichever
     * preferences file is passed in.
     */
    private fun shouldUpdateMraidJs(preferences: SharedPreferences?): Boolean {
        val lastTimeMark = preferences?.getLong("_vpon_JS_last_check_time", 0L) ?: run {
            return true
        }
        Logger.d("ResourcesHelper", "js-lastTimeMark : $lastTimeMark")

        return if (System.currentTimeMillis() - lastTimeMark < 24 * 60 * 60 * 1000L) {
            false
        } else {
            true
        }
    }

    /**
     * It reads the same preferences file as the native video HTML, but uses the
     * _vpon_JS_last_check_time and _vpon_Js keys written by UpdateServiceJsRunnable. Without a
     * cached copy it falls back to the bundled vpon_omsdk-v1.js asset.
     */
    internal fun getOpenMeasurementServiceResource(): String {
        Logger.d("ResourcesHelper", "getOpenMeasurementServiceResource invoked!!")
        val tempURl = System.getProperty("vpon.adserver", "https://m.adnetwork.example") + "/om/omsdk-latest.js"
        val mAdsdkShare = contextRef.get()?.getSharedPreferences("_vpon_0pen_measurement", Context.MODE_PRIVATE)
        if (shouldUpdateMraidJs(mAdsdkShare)) {
            Thread(UpdateServiceJsRunnable(mAdsdkShare, tempURl)).start()
        } else {
            Logger.e("ResourcesHelper", "getOpenMeasurementServiceResource.doesn't need update this time")
        }
        val lastTimeMark = mAdsdkShare?.getLong("_vpon_JS_last_check_time", 0L) ?: 0L
        Logger.d("ResourcesHelper", "getOpenMeasurementServiceResource.lastTimeMark : $lastTimeMark")
        val serviceJs = mAdsdkShare?.getString("_vpon_Js", "") ?: ""
        Logger.d("ResourcesHelper", "getOpenMeasurementServiceResource.serviceJs : $serviceJs")
        return if (lastTimeMark != 0L && serviceJs.isNotEmpty()) {
            Logger.d("ResourcesHelper", "------> getOpenMeasurementServiceResource from sharedPreference")
            serviceJs
        } else {
            AdUtils.readAssetText(contextRef.get(), "vpon_omsdk-v1.js")
        }
    }

    /**
     * Downloads jsUrl and stores the body and the current time in one editor commit. A null or
     * empty body, or an IOException, leaves the previous cache and timestamp untouched, so the
     * next getter call sees an update still due and tries again. apply writes to disk
     * asynchronously.
     */
    private inner class UpdateServiceJsRunnable(private val prefs: SharedPreferences?, private val jsUrl: String) : Runnable {
        private val tag: String = "UpdateServiceJsRunnable"
        override fun run() {
            try {
                val bodyContent = AdUtils.fetchBody(contextRef.get(), jsUrl)
                Logger.d(tag, "bodyResponse.body.string : $bodyContent")
                if ((bodyContent?.length ?: 0) > 0) {
                    prefs?.edit()?.putLong("_vpon_JS_last_check_time", System.currentTimeMillis())?.putString("_vpon_Js", bodyContent)?.apply()
                    Logger.d(tag, "------> serviceJs updated!!")
                }
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Same pattern as UpdateServiceJsRunnable, but stored under the native video HTML keys.
     */
    private inner class UpdateNativeVideoHtmlRunnable(private val prefs: SharedPreferences?, private val htmlUrl: String) : Runnable {
        private val tag: String = "UpdateNativeVideoHtmlRunnable"
        override fun run() {
            try {
                val bodyContent = AdUtils.fetchBody(contextRef.get(), htmlUrl)
                Logger.d(tag, "bodyResponse.body.string : $bodyContent")
                if ((bodyContent?.length ?: 0) > 0) {
                    prefs?.edit()?.putLong("_vpon_native_video_html_last_check_time", System.currentTimeMillis())
                        ?.putString("_vpon_native_video_html", bodyContent)
                        ?.apply()
                    Logger.d(tag, "------> htmlContent updated!!")
                }
            } catch (e: IOException) {
            }
        }
    }
}
