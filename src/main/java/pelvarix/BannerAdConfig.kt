/*
 * Holds the parsed settings of one banner ad and derives some fields from others as they are set.
 * Assigning bannerUrl parses the JSON in its om query parameter into omConfig and recomputes
 * valid. The exposure setters fill placeholders in impressionUrl and exposureTracking. Each
 * placeholder is replaced only once, so the tracking strings must be assigned before the exposure
 * values, and responseTime before exposurePercent. parseBlockList appends semicolon-separated
 * entries to appDetectionBlockList.
 */
package pelvarix

import android.net.Uri
import java.util.Collections
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BannerAdConfig {
    /**
     * Every assignment, including null, replaces omConfig and valid; assigning null leaves
     * omConfig null and valid false.
     */
    var bannerUrl: String? = null
        set(value) {
            field = value
            omConfig = extractOmConfig(value)
            valid = isValidOmConfig(omConfig)
        }
    var impressionUrl: String? = null
    var refreshInterval = 0
    var clickUrl: String? = null
    var appDetectionUrl: String? = null
    var appDetectionSwitch = false
    var appDetectionMeth: String? = null
    /**
     * This list is synchronized and never null despite its nullable type; parseBlockList only ever
     * appends to it.
     */
    val appDetectionBlockList: MutableList<String>? = Collections.synchronizedList(ArrayList())
    var responseTime : Long = 0
    var bid: String? = null
    /** The key the ad is known by while it is shown (its request id). */
    var requestId: String? = null
    var maxExposurePercent = 0
        set(value) {
            field = value
            // Only the first assignment made while impressionUrl still holds the placeholder has
            // any effect. Setting 50 turns [max_exposure_percent] into 50, and a later 70 finds
            // nothing to replace.
            impressionUrl = impressionUrl?.replace("[max_exposure_percent]", "$value")
        }
    var currentExposurePercent = 0
        set(value) {
            field = value
            // Performs the same one-time substitution as maxExposurePercent, for the current
            // exposure placeholder.
            impressionUrl = impressionUrl?.replace("[current_exposure_percent]", "$value")
        }
    var exposurePercent = 0
        set(value) {
            field = value
            val replacedString = exposureTracking?.replace("[current_exposure_percent]", "$value")
            // responseTime is read at this moment, so it must already hold its final value. A null
            // exposureTracking stays null.
            exposureTracking = replacedString?.replace("[get_resp_time]", "$responseTime")
        }
    var exposureTracking: String? = null
    var landingUrl: String? = null
    var allowOrientationChange = true
    var verificationScript: String? = null
    /**
     * Usually set through bannerUrl; assigning it directly does not recompute valid.
     */
    var omConfig : AdVerificationConfig? = null
    var valid = false
    var useCustomClose = false
    var displayMode: AdController.DisplayMode = AdController.DisplayMode.NONE

    /**
     * Reads the om query parameter, which Uri decodes, and parses it. A null banner or an absent
     * or blank parameter gives null. Android's Uri throws UnsupportedOperationException here for a
     * non-hierarchical URI.
     */
    fun extractOmConfig(banner: String?): AdVerificationConfig? {
        return banner?.let {
            val uri = Uri.parse(it)
            uri.getQueryParameter("om")?.let{ omJson ->
                if (omJson.isNotBlank()) {
                    parseOmConfigJson(omJson)
                } else {
                    null
                }
            }
        }
    }

    /**
     * Returns null when the type or the value array is missing, when any element is not an object,
     * or when no entry survives the filtering below.
     */
    fun parseOmConfigJson(jsonStr: String): AdVerificationConfig? {
        try {
            val adVerification = JSONObject(jsonStr)
            val type = adVerification.getString(AdVerificationConfig.typeAttr)
            val values = adVerification.getJSONArray(AdVerificationConfig.valueAttr)
            val length = values.length()
            val omVerifications = ArrayList<OmVerification>()

            for (i in 0 until length) {
                val omVer = values.getJSONObject(i)
                val keys = ArrayList<String>()
                // Elements without the url attribute are skipped silently.
                if (omVer.has(AdVerificationConfig.urlAttr)) {
                    try {
                        val urls = omVer.getJSONArray(AdVerificationConfig.urlAttr)
                        for (j in 0 until urls.length()) {
                            // Empty url strings are dropped, so an array holding only empty
                            // strings leaves keys empty and the entry is not kept.
                            if (urls.getString(j).isNotEmpty()) {
                                keys.add(urls.getString(j))
                            }
                        }
                    } catch (e: JSONException) {
                        // A url attribute that is not an array skips only this element, not the
                        // whole config.
                        continue
                    }
                    var vendorKey: String
                    var params: String

                    // For the data type, no key or params are read, and both are stored as empty
                    // strings.
                    if (AdVerificationConfig.dataAttr == type) {
                        vendorKey = ""
                        params = ""
                    } else {
                        // Other types need both the key and the param attributes; otherwise the
                        // element is dropped.
                        if (!omVer.has(AdVerificationConfig.keyAttr) || !omVer.has(AdVerificationConfig.paramAttr)) {
                            continue
                        }

                        vendorKey = omVer.getString(AdVerificationConfig.keyAttr)
                        params = omVer.getString(AdVerificationConfig.paramAttr)
                    }

                    if (keys.isNotEmpty()) {
                        omVerifications.add(OmVerification(vendorKey, params, keys))
                    }
                }
            }

            if (omVerifications.isNotEmpty()) {
                return AdVerificationConfig(type, omVerifications)
            }
        } catch (e: JSONException) {

        }
        return null
    }



    /**
     * A null config or one with no verifications is invalid, and so is any adType outside the five
     * listed.
     */
    fun isValidOmConfig(omConfig: AdVerificationConfig?)  : Boolean{
        var isValid = false
        omConfig?.let {config ->
            if (config.verifications.isEmpty()) {
                return false
            }

            when(config.adType) {
                AdVerificationConfig.nameAttr,
                AdVerificationConfig.versionAttr,
                AdVerificationConfig.nameVersionAttr,
                AdVerificationConfig.dataVersionAttr -> {
                    // For these four types, one verification with a non-empty vendorKey, non-empty
                    // params and a non-empty url is enough.
                    isValid = config.verifications.any {
                        it.vendorKey?.isNotEmpty() == true &&
                                it.params?.isNotEmpty() == true &&
                                it.urls?.any { url -> url.isNotEmpty() } == true
                    }
                }
                AdVerificationConfig.dataAttr -> {
                    // Checked in order: a verification without urls fails, the first one with a non-empty url passes
                    for (verification in config.verifications) {
                        val urls = verification.urls
                        // Example: entries with urls [""] and then null return false at the second
                        // entry. Because parseOmConfigJson keeps only entries with a non-empty
                        // url, its data-type output always passes.
                        if (urls.isNullOrEmpty()) {
                            return false
                        }
                        if (urls.any { url -> url.isNotEmpty() }) {
                            return true
                        }
                    }
                }
            }
        }

        return isValid
    }

    /**
     * True only for the version and data-version types; a null omConfig gives false.
     */
    fun isOmVendorValid() = (omConfig?.adType == AdVerificationConfig.dataVersionAttr
                || omConfig?.adType == AdVerificationConfig.versionAttr)


    /**
     * Trailing empty entries are cut but inner ones are kept. Splitting a;;b;; gives a, empty, b,
     * empty, empty, and adds a, empty, b.
     */
    fun parseBlockList(blockList : String?){

        if(blockList.isNullOrEmpty())
            return

        // Kotlin's regex split keeps trailing empty strings, which is why the loop below trims
        // them.
        val array = blockList.split(Regex(";"))
        var arrayWithoutTrail: List<String> = emptyList()
        if (array.isNotEmpty()) {
            for (i in array.indices.reversed()) {
                if (array[i].isNotEmpty()) {
                    arrayWithoutTrail = array.take(i+1)
                    break
                }
            }
        }
        // Appends without clearing, so calling this twice adds the entries twice. An all-empty
        // input such as ;; adds nothing.
        Collections.addAll(appDetectionBlockList, *arrayWithoutTrail.toTypedArray())

    }

    fun hasClickUrl() = !clickUrl.isNullOrEmpty()

    fun isImpressionUrlEmpty() = impressionUrl.isNullOrEmpty()

    /**
     * Lists only the refresh interval, the url fields and the app detection fields.
     */
    override fun toString(): String {
        return "refreshInterval : $refreshInterval|bannerUrl : $bannerUrl|impressionUrl : $impressionUrl|clickUrl : " +
               "$clickUrl|appDetectionSwitch : $appDetectionSwitch|appDetectionUrl : $appDetectionUrl|" +
               "appDetectionMeth : $appDetectionMeth|appDetectionBlockList : $appDetectionBlockList"

    }

}
