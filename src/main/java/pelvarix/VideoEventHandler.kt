/*
 * Declares the callbacks a video creative's page triggers during playback, buffering, volume and
 * state changes, replay and call to action; none returns a value.
 */
package pelvarix

import com.iab.omid.library.vpon.adsession.media.InteractionType
import com.iab.omid.library.vpon.adsession.media.PlayerState

/**
 * Player events that the video page reports through the NativeBridge.
 */
interface VideoEventHandler {
    fun onStart(duration: Float, volume: Float)

    fun onFirstQuartile()

    fun onMidPoint()

    fun onThirdQuartile()

    fun onComplete()

    fun onPause()

    fun onResume()

    fun onBufferStart()

    fun onBufferFinished()

    /**
     * Volume arrives as a Long here, unlike the Float passed at start.
     */
    fun onVolumeChange(newVolume: Long)

    fun onPlayerStateChanged(playerState: PlayerState?)

    fun onAdUserInteraction(interactionType: InteractionType?)

    fun onReplay()

    fun performCallToAction()
}
