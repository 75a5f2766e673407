/*
 * Serves a web ad's script calls on the native side: the @JavascriptInterface methods forward to
 * the shared AdController, read device, location or permission data, or launch an Android intent,
 * and a few do nothing. Values go back to the script as JSON strings, an empty string, or null,
 * and malformed input is mostly swallowed. The methods share one weakly held Context and a
 * PermissionHelper built once at construction, so their results depend on that Context still being
 * alive. When registered with a WebView, these methods run on a WebView background thread rather
 * than the main thread.
 */
package pelvarix

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.text.ParseException
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject
import pelvarix.VponNativeBridge.SupportResult

internal class VponNativeBridgeImpl(private val adController: AdController) : VponNativeBridge {

    /**
     * Held weakly so the bridge does not keep the ad's Context alive; every use re-reads it and
     * may get null.
     */
    private var contextRef: WeakReference<Context?> = WeakReference(adController.context)
    /**
     * Built from the Context at construction only; the storage checks in supports and storePicture
     * both read it.
     */
    private var permissionHelper: PermissionHelper = PermissionHelper(contextRef.get())

    @JavascriptInterface
    override fun close() {
        adController.closeAd()
    }

    @JavascriptInterface
    override fun getCurrentPosition(): String {
        // Converts the ad's pixel rectangle to density-independent units, for example left 300 px
        // at density 2.0 gives x 150, each value rounded to the nearest integer. Returns an empty
        // string when no rectangle is known.
        val rect: Rect? = adController.adRect
        val jsonObject = JSONObject()
        if (rect != null) {
            try {
                val density = DeviceInfo.getInstance(contextRef.get()).getDisplayMetrics().density
                jsonObject.apply {
                    put("x", (rect.left / density).roundToInt())
                    put("y", (rect.top / density).roundToInt())
                    put("width", (rect.width() / density).roundToInt())
                    put("height", (rect.height() / density).roundToInt())
                }
                return jsonObject.toString()
            } catch (e: JSONException) {
            }
        }
        return ""
    }

    @JavascriptInterface
    override fun getMaxSize(): String? {
        return null
    }

    @JavascriptInterface
    override fun click(contentBody: String?) {
        // With a body, the "position" object's x and y are passed on as strings; a body that fails
        // to parse or lacks those keys reports "-1","-1" instead. A null body skips onClick
        // entirely.
        if (null != contentBody) {
            Logger.info(TAG, contentBody)
            try {
                with(JSONObject(contentBody).getJSONObject("position")) {
                    val x = getString("x")
                    val y = getString("y")
                    adController.onClick(x, y)
                }
            } catch (e: JSONException) {
                adController.onClick("-1", "-1")
            }
        }
        // Runs on every path, including a null body.
        adController.afterClick()
    }

    @JavascriptInterface
    override fun getBid(): String? {
        return adController.adConfig?.bid
    }

    @JavascriptInterface
    override fun getReqId(): String? {
        return adController.adConfig?.requestId
    }

    @JavascriptInterface
    override fun getMraidEnvFromNative(): String {
        // Each DeviceInfo value comes from its own getInstance call; fields put before a failing
        // put are still returned.
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                put("sdkVersion", "v5.7.4")
                put("appId", DeviceInfo.getInstance(contextRef.get()).getPackageName())
                put("ifa", DeviceInfo.getInstance(contextRef.get()).getAdvertisingId())
                put("limitAdTracking", DeviceInfo.getInstance(contextRef.get()).isLimitAdTracking())
            }
        } catch (e: JSONException) {

        }
        Logger.info(TAG, "getMraidEnvFromNative:$jsonObject")
        return jsonObject.toString()
    }

    @JavascriptInterface
    override fun click() {
        // This variant has no coordinates, so it always reports the "-1" placeholders before
        // afterClick.
        adController.onClick("-1", "-1")
        adController.afterClick()
    }

    @JavascriptInterface
    override fun expand(contentBody: String?) {

    }

    @JavascriptInterface
    override fun createCalendarEvent(parameters: String?) {
        Logger.info(TAG, "createCalendarEvent invoked!!")
        Logger.info(TAG, "parameters : $parameters")

        if (null != parameters) {
            try {
                val jsonObject = JSONObject(parameters)
                Logger.debug(TAG, "jsonObject : $jsonObject")

                // Absent keys become empty strings, which the intent builder below treats as
                // leaving that extra out.
                val description =
                    if (jsonObject.has("description")) jsonObject.getString("description")
                    else ""
                val location =
                    if (jsonObject.has("location")) jsonObject.getString("location")
                    else ""
                val startString =
                    if (jsonObject.has("start")) jsonObject.getString("start")
                    else ""
                val endString =
                    if (jsonObject.has("end")) jsonObject.getString("end")
                    else ""
                val summary =
                    if (jsonObject.has("summary")) jsonObject.getString("summary")
                    else ""

                // The pattern reads a numeric offset such as "+0800"; this subclass strips the
                // colon from "+08:00" so the script's form parses too.
                val simpleDateFormat = ColonStrippingDateFormat(Locale.TAIWAN)

                // parse(String) throws ParseException rather than returning null, so a missing or
                // malformed start or end ends the call with no calendar screen opened.
                val start = simpleDateFormat.parse(startString)
                val end = simpleDateFormat.parse(endString)

                val intent = Intent(Intent.ACTION_EDIT).apply {
                    type = "vnd.android.cursor.item/event"

                    // The script's description becomes the event title and its summary the event
                    // description, as mapped here.
                    if (description.isNotEmpty()) {
                        putExtra(CalendarContract.Events.TITLE, description)
                    }
                    if (summary.isNotEmpty()) {
                        putExtra(CalendarContract.Events.DESCRIPTION, summary)
                    }
                    if (location.isNotEmpty()) {
                        putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                    }
                    if (null != start) {
                        putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.time)
                    }
                    if (null != end) {
                        putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.time)
                    }
                }
                // With the Context gone nothing starts; a device with no calendar editor raises
                // ActivityNotFoundException, which is ignored like the parse and JSON errors.
                contextRef.get()?.startActivity(intent)
            } catch (ignored: JSONException) {
            } catch (ignored: ParseException) {
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    @JavascriptInterface
    override fun enableBackButton(enabled: Boolean) {
        Logger.info(TAG, "enableBackButton :$enabled")
        // The controller holds this flag; the bridge only relays the script's value.
        adController.isBackButtonEnabled = enabled
    }

    @JavascriptInterface
    override fun getPlacementType(): String? {
        return adController.placementType
    }

    @JavascriptInterface
    override fun getLastViewablePercentage(): Double {
        return adController.viewablePercentage
    }

    @JavascriptInterface
    override fun getDefaultPosition(): String? {
        return null
    }

    @JavascriptInterface
    override fun playVideo(url: String?) {
        // Null or empty URLs are dropped without any intent.
        if (url.isNullOrEmpty()) return

        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Needed because the Context may not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val fileUri = Uri.parse(url)
            setDataAndType(fileUri, "video/*")
        }
        try {
            contextRef.get()!!.startActivity(intent)
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    @JavascriptInterface
    override fun omEventOccur(eventMessage: String?) {
        Logger.info(TAG, "OM event occur string: $eventMessage")
        if (null != eventMessage) {
            try {
                val jsonObject = JSONObject(eventMessage)
                // Only logs the event; a body without eventType or sessionID is ignored.
                Logger.info(TAG, "OM event occur : ${jsonObject.getString("eventType")}, SessionID : ${jsonObject.getString("sessionID")}")
            } catch (e: JSONException) {
            }
        }
    }

    @JavascriptInterface
    override fun getLocation(): String {
        val jsonObject = JSONObject()
        // Without a known location the result is "{}".
        val location = LocationProvider.getInstance(contextRef.get()).getLocation()
        if (location != null) {
            try {
                jsonObject.apply {
                    put("lat", location.latitude)
                    put("lon", location.longitude)
                    put("type", 1)
                    put("accuracy", location.accuracy)
                    // Age of the fix in seconds: the millisecond difference is divided as integers
                    // first, so 2999 ms gives 2, not 3.
                    put("lastfix", Math.round(((System.currentTimeMillis() - location.time) / 1000).toFloat()))
                }
                return jsonObject.toString()
            } catch (exception: JSONException) {
                // After logging, control falls through and returns whatever fields were put before
                // the failure.
                Logger.warn(TAG, "message:$exception.message", exception)
            }
        }
        Logger.info(TAG, "getLocation:$jsonObject")
        return jsonObject.toString()
    }

    @JavascriptInterface
    override fun supports(feature: String?): String {
        var result = false
        when(NativeFeature.fromValue(feature)) {
            // Only a flag value of at least 2 from PermissionHelper counts, the same threshold
            // storePicture uses.
            NativeFeature.STORE_PICTURE -> result = permissionHelper.getStoragePermissionFlags() >= 2
            NativeFeature.INLINE_VIDEO -> result = true
            // SMS and TEL share one telephony check.
            NativeFeature.SMS, NativeFeature.TEL -> result = CapabilityProbe.getInstance(contextRef.get()).hasTelephony()
            NativeFeature.CALENDAR -> result = true // Calendar is always supported
            // Location counts as supported only when a fix is available right now, so the answer
            // can change between calls.
            NativeFeature.LOCATION -> result = LocationProvider.getInstance(contextRef.get()).getLocation() != null
            NativeFeature.VPAID -> result = false
            else -> result = false
        }
        return if (result) SupportResult.supported() else SupportResult.unsupported()
    }

    @JavascriptInterface
    override fun unload() {

    }

    @JavascriptInterface
    override fun resize() {

    }

    @JavascriptInterface
    override fun setInitialProperties(contentBody: String?) {
        Logger.info(TAG, "setInitialProperties : $contentBody")
        // Both "expandProperties" and "orientationProperties" must be present; otherwise the
        // JSONException is swallowed and nothing changes.
        if (null != contentBody && contentBody.isNotEmpty()) {
            try {
                val jsonObject = JSONObject(contentBody)
                val mraidConfig: BannerAdConfig? = adController.adConfig

                val expandProperties = jsonObject.getJSONObject("expandProperties")
                val orientationProperties = jsonObject.getJSONObject("orientationProperties")

                // Get Orientation from properties
                val displayMode =
                    when(orientationProperties.getString("forceOrientation")) {
                        // forceOrientation is matched against each DisplayMode's value string;
                        // anything else becomes NONE.
                        AdController.DisplayMode.LANDSCAPE.value -> {
                            AdController.DisplayMode.LANDSCAPE
                        }

                        AdController.DisplayMode.PORTRAIT.value -> {
                            AdController.DisplayMode.PORTRAIT
                        }

                        else -> {
                            AdController.DisplayMode.NONE
                        }
                    }

                // Fields are set one by one, so if a later getBoolean throws, the earlier
                // assignments stay on the config but applyConfig is not called.
                mraidConfig?.displayMode = displayMode
                mraidConfig?.allowOrientationChange = orientationProperties.getBoolean("allowOrientationChange")
                mraidConfig?.useCustomClose = expandProperties.getBoolean("useCustomClose")

                if (null != mraidConfig) {
                    adController.applyConfig(mraidConfig)
                }
            } catch (ignored: JSONException) {
            }
        }
    }

    @JavascriptInterface
    override fun open(url: String?) {
        Logger.info(TAG, "open($url) invoked!!")

        // The URL is handed over as received, including null.
        adController.openUrl(url)
    }

    @JavascriptInterface
    override fun storePicture(url: String?) {
        //检查外部存储写的权限
        val score = permissionHelper.getStoragePermissionFlags()
        Logger.info(TAG, "score(EXTERNAL_STORAGE) : $score")
        Logger.info(TAG, "MainThread ? ${Looper.myLooper() == Looper.getMainLooper()}")
        // Only http and https sources are fetched; any other scheme is refused before storage is
        // touched.
        if (!isWebUrl(url)) {
            Logger.error(TAG, "[storePicture] unsupported url scheme")
            return
        }
        if (score >= 2) {
            // An empty MediaStore entry is created first and the image bytes are streamed into it
            // afterwards.
            val cv = ContentValues()
            val cr = contextRef.get()!!.getContentResolver()
            val uri =
                cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
            if (uri != null) {
                var`is`: InputStream? = null
                var os: OutputStream? = null
                try {
                    // A malformed URL raises MalformedURLException, an IOException, so it reaches
                    // the cleanup below too.
                    val picurl = URL(url)
                    `is` = picurl.openStream()
                    os = cr.openOutputStream(uri)
                    if (`is` != null && os != null) {
                        val buffer = ByteArray(512)
                        var bytesRead: Int
                        // read returns -1 at end of stream; each chunk of up to 512 bytes is
                        // written with its actual length.
                        while (`is`.read(buffer, 0, buffer.size).also {
                                bytesRead = it
                            } >= 0) {
                            os.write(buffer, 0, bytesRead)
                        }
                    }
                } catch (e: IOException) {
                    val message = e.message
                    if (message != null) {
                        Logger.error(TAG, message, e)
                    }
                    // The empty entry is taken out again so no blank picture stays in the gallery.
                    cr.delete(uri, null, null)
                } finally {
                    // Output is closed before input, each in its own try so one failing close does
                    // not skip the other.
                    try {
                        os?.close()
                    } catch (ignored: IOException) {
                    }
                    try {
                        `is`?.close()
                    } catch (ignored: IOException) {
                    }
                }
            }
        } else {
            Logger.error(TAG, "[storePicture] not grant with writeExternalStoragePermission")
        }
    }

    @JavascriptInterface
    override fun getScreenSize(): String {
        // When the screen size is unknown, put with a null value adds no key, giving "{}".
        val displaySize = DeviceInfo.getInstance(contextRef.get()).getScreenSize()
        val jsonObject = JSONObject()

        try {
            jsonObject.apply {
                put("width", displaySize?.x)
                put("height", displaySize?.y)
            }
        } catch (e: JSONException) {

        }
        Logger.info(TAG, "getScreenSize$jsonObject")
        return jsonObject.toString()
    }

    @JavascriptInterface
    override fun getCurrentAppOrientation(): String {
        val orientation =
            DeviceInfo.getInstance(contextRef.get()).getOrientation()
        val jsonObject = JSONObject()
        try {
            // Orientations other than portrait and landscape leave out the "orientation" key.
            when (orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    jsonObject.put("orientation", "portrait")
                }

                Configuration.ORIENTATION_LANDSCAPE -> {
                    jsonObject.put("orientation", "landscape")
                }
            }
            // "locked" is always reported false.
            jsonObject.put("locked", false)
            return jsonObject.toString()
        } catch (e: JSONException) {
        }
        return ""
    }

    private fun isWebUrl(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        // The scheme is lowercased so "HTTPS" passes as well.
        val scheme = Uri.parse(url).scheme?.lowercase(Locale.ROOT)
        return scheme == "http" || scheme == "https"
    }

    companion object {
        private const val TAG = "VponNativeBridgeImpl"
    }

}
