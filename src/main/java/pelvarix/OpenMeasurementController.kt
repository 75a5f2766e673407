/*
 * Drives an Open Measurement ad session built from a list of verification scripts instead of a
 * WebView. createAdSession starts the session, stores it through setAdSession and then calls
 * markReady. notifyAdLoaded depends on currentAdEvent having been created first, and otherwise it
 * only logs and returns. The loaded event is sent at most once and always on the main thread, with
 * VAST properties when the ad is video.
 */
package pelvarix

import android.content.Context
import com.iab.omid.library.vpon.adsession.media.Position
import com.iab.omid.library.vpon.adsession.media.VastProperties

class OpenMeasurementController(
    context: Context?,
    private val verificationScripts: List<OmVerification>?,
    nativeMedia: Boolean
): BaseMeasurementSession(context, nativeMedia) {

    override fun notifyAdLoaded() {
        if (isLoadedCalled) {
            Logger.debug("OPEN-MEASUREMENT", "isLoadedCalled == true, skip doAdEventLoaded")
            return
        }
        // The local copy keeps the smart-cast non-null value for the lambda, which runs later on
        // the main thread.
        val currentAdEvent = currentAdEvent
        if (currentAdEvent == null) {
            Logger.debug("OPEN-MEASUREMENT", "doAdEventLoaded fail, adEvents is null, make sure to call createAdEvent first")
            return
        }

        AdUtils.runOnMainThread {
            try {
                if (isVideo) {
                    // Video ads are reported as non-skippable, with autoplay set to true and a
                    // standalone position.
                    val createVastPropertiesForNonSkippableMedia =
                        VastProperties.createVastPropertiesForNonSkippableMedia(
                            true,
                            Position.STANDALONE
                        )
                    currentAdEvent.loaded(createVastPropertiesForNonSkippableMedia)
                } else {
                    currentAdEvent.loaded()
                }
                // The flag is set only after loaded() succeeds, so an exception caught below
                // leaves the event unsent and a later call can try again.
                isLoadedCalled = true
                Logger.debug("OPEN-MEASUREMENT", "doAdEventLoaded")
            } catch (e: IllegalArgumentException) {
                Logger.debug("OPEN-MEASUREMENT", "doAdEventLoaded fail, IllegalArgumentException:${e.message}")
            } catch (e: IllegalStateException) {
                Logger.debug("OPEN-MEASUREMENT", "doAdEventLoaded fail, IllegalStateException:${e.message}")
            }
        }

    }

    override fun createAdSession() {
        // 建立session
        val adSession = startSession(verificationScripts, isVideo)

        if (adSession != null) {
            // 建立 adSession 後呼叫
            Logger.debug("OPEN-MEASUREMENT", "adSession(${adSession.adSessionId}).created !!")
        }
        // This is called even when startSession returns null.
        setAdSession(adSession)
        markReady(false)
    }
}
