/*
 * Lets page script in a WebView report video ad playback events back to native code, forwarding
 * them to a VideoEventHandler and, for close, to the AdController. Android calls these methods on
 * a background thread rather than the main thread, so most of them post their work through
 * AdUtils.runOnMainThread before reaching the handler. getLastViewablePercentage and onClose do
 * their work directly on the calling thread. The viewability query returns its value to the script
 * synchronously.
 */
package pelvarix

import android.webkit.JavascriptInterface
import com.iab.omid.library.vpon.adsession.media.InteractionType
import com.iab.omid.library.vpon.adsession.media.PlayerState

internal class NativeBridge(
    internal val vponAdController: AdController,
    private val videoEventHandler: VideoEventHandler
) {
    companion object {
        private const val EMPTY_STRING = ""
        private val TAG: String = "VponNativeBridgeImpl"
    }


    /**
     * The percentage is computed by ViewabilityHelper from the controller at call time and
     * returned to the script as a number.
     */
    @JavascriptInterface
    fun getLastViewablePercentage(): Double {
        return ViewabilityHelper.getLastViewablePercentage(vponAdController)
    }


    @JavascriptInterface
    fun onAdUserInteraction(type: InteractionType?) {
        AdUtils.runOnMainThread { videoEventHandler.onAdUserInteraction(InteractionType.CLICK) }

    }

    @JavascriptInterface
    fun onBufferFinished() {
        AdUtils.runOnMainThread { videoEventHandler.onBufferFinished() }

    }

    @JavascriptInterface
    fun onBufferStart() {
        AdUtils.runOnMainThread { videoEventHandler.onBufferStart() }

    }

    @JavascriptInterface
    fun onClick() {
        AdUtils.runOnMainThread { videoEventHandler.onAdUserInteraction(InteractionType.CLICK) }

    }

    /**
     * Runs on the bridge thread, not posted, so whatever thread rules AdController.close has must
     * hold for that thread.
     */
    @JavascriptInterface
    fun onClose() {
        vponAdController.close()
    }

    @JavascriptInterface
    fun onComplete() {
        AdUtils.runOnMainThread { videoEventHandler.onComplete() }

    }

    @JavascriptInterface
    fun onFirstQuartile() {
        AdUtils.runOnMainThread { videoEventHandler.onFirstQuartile() }
    }

    @JavascriptInterface
    fun onMidPoint() {
        AdUtils.runOnMainThread { videoEventHandler.onMidPoint() }
    }

    @JavascriptInterface
    fun onPause() {
        AdUtils.runOnMainThread { videoEventHandler.onPause() }
    }

    /**
     * Only the exact strings "normal" and "fullscreen" map to a PlayerState. For example,
     * "Fullscreen", an empty string or null give null, and then nothing is forwarded.
     */
    @JavascriptInterface
    fun onPlayerStateChanged(state: String?) {
        val playerState = when (state) {
            "normal" -> PlayerState.NORMAL
            "fullscreen" -> PlayerState.FULLSCREEN
            else -> null
        }
        if (playerState != null) {
            AdUtils.runOnMainThread { videoEventHandler.onPlayerStateChanged(playerState) }
        }
    }

    @JavascriptInterface
    fun onReplay() {
        AdUtils.runOnMainThread { videoEventHandler.onReplay() }
    }

    @JavascriptInterface
    fun onResume() {
        AdUtils.runOnMainThread { videoEventHandler.onResume() }
    }

    /**
     * Duration and volume pass through unchanged; no unit conversion or range check happens here.
     */
    @JavascriptInterface
    fun onStart(duration: Float, mediaPlayerVolume: Float) {
        AdUtils.runOnMainThread { videoEventHandler.onStart(duration, mediaPlayerVolume) }
    }

    @JavascriptInterface
    fun onThirdQuartile() {
        AdUtils.runOnMainThread { videoEventHandler.onThirdQuartile() }
    }

    /**
     * This method and volumeChange below both route to the same handler method, so page script may
     * use either name.
     */
    @JavascriptInterface
    fun onVolumeChange(volume: Long) {
        AdUtils.runOnMainThread { videoEventHandler.onVolumeChange(volume) }
    }

    @JavascriptInterface
    fun performCallToAction() {
        // Both calls run in one main-thread task, so the call to action is always handled before
        // the CLICK interaction is reported.
        AdUtils.runOnMainThread {
            videoEventHandler.performCallToAction()
            videoEventHandler.onAdUserInteraction(InteractionType.CLICK)
        }
    }

    @JavascriptInterface
    fun volumeChange(volume: Long) {
        AdUtils.runOnMainThread { videoEventHandler.onVolumeChange(volume) }
    }
}
