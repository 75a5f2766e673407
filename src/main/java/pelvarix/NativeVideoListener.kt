/*
 * Receives video playback events as a VideoEventHandler, logs each one under TAG and forwards it
 * to an optional PlayerEvents listener; when the listener is null the events are only logged. It
 * keeps the last known volume so that a volume change can be reported with both the new and the
 * previous level. Construction also captures the device advertising id, the Android id and a
 * RetrofitClient for later use.
 */
package pelvarix

import android.content.Context
import pelvarix.AdSessionController.PlayerEvents
import com.iab.omid.library.vpon.adsession.media.InteractionType
import com.iab.omid.library.vpon.adsession.media.PlayerState
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

open class NativeVideoListener(
    context: Context?,
    val listener: PlayerEvents?,
    val trackingData: TrackingUrlParams
) : VideoEventHandler {
    var advertisingId: String? = null
    var androidId: String? = null
    var secureClient: RetrofitClient? = null
    /**
     * Last volume set by onStart or onVolumeChange; it stays 0 until one of them runs.
     */
    private var volume = 0f

    init {
        advertisingId = DeviceInfo.getInstance(context).getAdvertisingId()
        androidId = DeviceInfo.getInstance(context).getAndroidId()
        // Any of the three security exceptions leaves secureClient null, so code that uses it must
        // check for null.
        try {
            secureClient = RetrofitClient.getInstance(VponWebView.buildUserAgent(context))
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: KeyStoreException) {
        } catch (e: KeyManagementException) {
        }
    }

    override fun onPlayerStateChanged(playerState: PlayerState?) {
        Logger.debug(TAG, "onPlayerStateChanged:$playerState")
        listener?.onPlayerStateChange(playerState)
    }

    override fun onVolumeChange(newVolume: Long) {
        Logger.debug(TAG, "onVolumeChange")
        // Passes the new level first and the previous one second, then stores the new one: after
        // onStart with volume 1.0, onVolumeChange(0) reports (0.0, 1.0) and stores 0.0.
        listener?.onVolumeChange(newVolume.toFloat(), volume)
        volume = newVolume.toFloat()
    }

    override fun onPause() {
        Logger.debug(TAG, "onPause")
        listener?.onPause()
    }

    override fun onAdUserInteraction(interactionType: InteractionType?) {
        Logger.debug(TAG, "onAdUserInteraction")
        listener?.onInteraction(interactionType)
    }

    override fun onComplete() {
        Logger.debug(TAG, "onComplete")
        listener?.onComplete()
    }

    override fun onFirstQuartile() {
        Logger.debug(TAG, "onFirstQuartile")
        listener?.onFirstQuartile()
    }

    override fun onMidPoint() {
        Logger.debug(TAG, "onMidPoint")
        listener?.onMidpoint()
    }

    override fun onStart(duration: Float, volume: Float) {
        Logger.debug(TAG, "onStart")
        this.volume = volume
        listener?.onStart()
    }

    /**
     * Replay and call-to-action events are only logged, not forwarded.
     */
    override fun onReplay() {
        Logger.debug(TAG, "onReplay")
    }

    override fun onThirdQuartile() {
        Logger.debug(TAG, "onThirdQuartile")
        listener?.onThirdQuartile()
    }

    override fun onBufferStart() {
        Logger.debug(TAG, "onBufferStart")
        listener?.onBufferStart()
    }

    /**
     * The end of buffering reaches the listener as a resume, the same call that onResume makes.
     */
    override fun onBufferFinished() {
        Logger.debug(TAG, "onBufferFinished")
        listener?.onResume()
    }

    override fun onResume() {
        Logger.debug(TAG, "onResume")
        listener?.onResume()
    }

    override fun performCallToAction() {
        Logger.debug(TAG, "performCallToAction")
    }

    companion object {
        private val TAG: String? = "VponNativeVideoListenerImpl"
    }
}
