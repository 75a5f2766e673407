/*
 * Callback for one ad request. It reads and parses the body where the callback runs, then reports
 * success or failure to the controller on the main thread.
 */
package pelvarix

import com.evrerio.ads.VponAdRequest
import java.util.UUID
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response

/**
 * Turns the ad server's answer into a BannerAdConfig for the controller, on the main thread. An
 * answer other than 200 with an ad is no fill; no answer at all is a network error.
 */
class AdLoadListener(private val controller: VponAdController<BannerAdConfig>) : VponAdController.AdLoadCallback<BannerAdConfig> {
    /**
     * Taken when the listener is built, so responseTime runs from then until parsing.
     */
    private val requestTime = System.currentTimeMillis()

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // use closes the body; a failed read counts as no body and so as no fill.
        val body = try {
            response.body()?.use { it.string() }
        } catch (e: Exception) {
            null
        }
        val config = if (response.code() == 200 && !body.isNullOrEmpty()) parse(body) else null
        AdUtils.runOnMainThread {
            if (config != null) controller.onAdLoaded(config) else controller.onAdFailed(VponAdRequest.VponErrorCode.NO_FILL)
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Logger.error("AdLoadListener", t.message, t)
        // Transport failures are logged, then reported as NETWORK_ERROR.
        AdUtils.runOnMainThread { controller.onAdFailed(VponAdRequest.VponErrorCode.NETWORK_ERROR) }
    }

    private fun parse(body: String): BannerAdConfig? = try {
        val json = JSONObject(body)
        BannerAdConfig().apply {
            // banner is required: without it getString throws, and the answer becomes no fill.
            bannerUrl = json.getString("banner")
            impressionUrl = json.optString("impression", null)
            clickUrl = json.optString("click", null)
            landingUrl = json.optString("landing", null)
            bid = json.optString("bid", null)
            refreshInterval = json.optInt("refresh", 0)
            exposureTracking = json.optString("exposure", null)
            // A missing reqId gets a fresh random id.
            requestId = json.optString("reqId", UUID.randomUUID().toString())
            responseTime = System.currentTimeMillis() - requestTime
        }
    } catch (e: JSONException) {
        Logger.error("AdLoadListener", "unreadable ad: ${e.message}")
        null
    }
}
