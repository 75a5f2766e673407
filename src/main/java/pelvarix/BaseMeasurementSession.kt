/*
 * Wraps one Open Measurement ad session: subclasses build it in createAdSession and pass it to
 * setAdSession, which derives the ad and media event objects that later calls go through. start
 * and done guard session start and finish with the ready and finished flags, and reset or an
 * AD_DESTROYED event ends the session and clears the objects. Player callbacks reach MediaEvents
 * only for native media; with no session every event call is a no-op.
 */
package pelvarix

import android.content.Context
import android.view.View
import com.evrerio.pojo.VponObstructView
import com.iab.omid.library.vpon.Omid
import com.iab.omid.library.vpon.adsession.AdEvents
import com.iab.omid.library.vpon.adsession.AdSession
import com.iab.omid.library.vpon.adsession.AdSessionConfiguration
import com.iab.omid.library.vpon.adsession.AdSessionContext
import com.iab.omid.library.vpon.adsession.CreativeType
import com.iab.omid.library.vpon.adsession.FriendlyObstructionPurpose
import com.iab.omid.library.vpon.adsession.ImpressionType
import com.iab.omid.library.vpon.adsession.Owner
import com.iab.omid.library.vpon.adsession.Partner
import com.iab.omid.library.vpon.adsession.VerificationScriptResource
import com.iab.omid.library.vpon.adsession.media.InteractionType
import com.iab.omid.library.vpon.adsession.media.MediaEvents
import com.iab.omid.library.vpon.adsession.media.PlayerState
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

/**
 * An Open Measurement session for one ad: the ad's view and friendly obstructions, its events
 * (impression, end) and, for native media, the player's events.
 */
abstract class BaseMeasurementSession(context: Context?, nativeMedia: Boolean) :
    AdSessionController, AdSessionController.PlayerEvents, AdEventListener {

    /**
     * Held weakly; startSession returns null once the context is gone.
     */
    protected val contextRef = WeakReference(context)
    /**
     * Chooses the video creative type and whether MediaEvents exist.
     */
    val isVideo = nativeMedia
    var isLoadedCalled = false
    var currentAdEvent: AdEvents? = null
    /** Seconds; the player's start event carries it. */
    var mediaDuration = 0f
    /** The player's volume, 0 to 1: its start event carries it, and each change updates it. */
    var volume = 1f
    private var session: AdSession? = null
    private var mediaEvents: MediaEvents? = null
    private var ready = false
    private var finished = false

    /**
     * Subclasses build the session here and pass it, possibly null, to setAdSession.
     */
    abstract fun createAdSession()

    abstract fun notifyAdLoaded()

    /** Activates the OM SDK for the app, then opens a native session with the ad's verifications. */
    fun startSession(verifications: List<OmVerification>?, video: Boolean): AdSession? {
        val context = contextRef.get() ?: return null
        val resources = ArrayList<VerificationScriptResource>()
        try {
            // Each URL of each vendor becomes its own resource, and a vendor whose key is null or
            // empty gets a resource without parameters.
            for (verification in verifications.orEmpty()) {
                for (url in verification.urls.orEmpty()) {
                    resources.add(
                        if (verification.vendorKey.isNullOrEmpty()) VerificationScriptResource.createVerificationScriptResourceWithoutParameters(URL(url))
                        else VerificationScriptResource.createVerificationScriptResourceWithParameters(verification.vendorKey, URL(url), verification.params)
                    )
                }
            }
        } catch (e: MalformedURLException) {
            // One bad URL abandons the whole session rather than dropping that vendor.
            Logger.error("OPEN-MEASUREMENT", "invalid verification url: ${e.message}")
            return null
        }
        // The session is only returned, not stored; the caller passes it to setAdSession.
        if (!activate(context)) return null
        val script = ResourcesHelper(context).getOpenMeasurementServiceResource()
        return openSession(AdSessionContext.createNativeAdSessionContext(partner, script, resources, null, null), video)
    }

    protected fun activate(context: Context): Boolean {
        Omid.activate(context.applicationContext)
        return Omid.isActive()
    }

    protected fun openSession(sessionContext: AdSessionContext, video: Boolean): AdSession? = try {
        // Video gives the VIDEO type with native-owned media events, otherwise NATIVE_DISPLAY with
        // no media events owner; impressions are viewable and native-owned, and the last argument
        // leaves verification scripts unisolated.
        val configuration = AdSessionConfiguration.createAdSessionConfiguration(
            if (video) CreativeType.VIDEO else CreativeType.NATIVE_DISPLAY, ImpressionType.VIEWABLE,
            Owner.NATIVE, if (video) Owner.NATIVE else Owner.NONE, false
        )
        AdSession.createAdSession(configuration, sessionContext)
    } catch (e: IllegalArgumentException) {
        // A rejected configuration is logged and yields null instead of propagating.
        Logger.error("OPEN-MEASUREMENT", "createAdSession fail: ${e.message}")
        null
    }

    fun setAdSession(adSession: AdSession?) {
        session = adSession
        // A null session clears both event objects, so every later event call does nothing.
        currentAdEvent = adSession?.let { AdEvents.createAdEvents(it) }
        mediaEvents = if (isVideo && adSession != null) MediaEvents.createMediaEvents(adSession) else null
    }

    fun markReady(ready: Boolean) {
        // Subclasses set false after opening a new session so start() is not skipped.
        this.ready = ready
    }

    /** Ends the session; a new one needs createAdSession. */
    fun reset() {
        // done runs first so finish reaches the old session before it is dropped.
        done()
        setAdSession(null)
    }

    override fun onAdEvent(event: AdEvent) {
        when (event) {
            // The impression is posted to the main thread, and an IllegalStateException from the
            // SDK there is only logged.
            AdEvent.AD_IMPRESSION -> AdUtils.runOnMainThread {
                try {
                    currentAdEvent?.impressionOccurred()
                } catch (e: IllegalStateException) {
                    Logger.debug("OPEN-MEASUREMENT", "impressionOccurred fail: ${e.message}")
                }
            }
            AdEvent.AD_DESTROYED -> reset()
            else -> {}
        }
    }

    override fun addObstruction(adView: View?) {
        // The given view becomes the session's registered ad view; null is ignored.
        if (adView != null) session?.registerAdView(adView)
    }

    override fun addObstructions(vponObstructViewList: List<VponObstructView>?) {
        vponObstructViewList?.forEach {
            // Each purpose is matched to the SDK enum by constant name, and valueOf throws
            // IllegalArgumentException when no constant has that name.
            session?.addFriendlyObstruction(it.obstructView, FriendlyObstructionPurpose.valueOf(it.purpose.name), it.description)
        }
    }

    override fun start() {
        // A repeated call while ready does nothing, and ready becomes true only when a session
        // existed to start.
        if (ready) return
        session?.start()
        ready = session != null
    }

    override fun done() {
        // finished takes the ready value from before the call: true right after a started session
        // is finished, false after any call on an idle session, including a second call.
        if (ready && !finished) session?.finish()
        finished = ready
        ready = false
    }

    override fun isFinished() = finished

    /**
     * Only an exact zero counts as muted.
     */
    override fun isMuted() = volume == 0f

    override fun skip() {
        mediaEvents?.skipped()
    }

    override fun pause() = onPause()

    override fun resume() = onResume()

    override fun release() = reset()

    override fun onStart() {
        // Duration 0 is sent unless mediaDuration was set earlier.
        mediaEvents?.start(mediaDuration, volume)
    }

    override fun onFirstQuartile() {
        mediaEvents?.firstQuartile()
    }

    override fun onMidpoint() {
        mediaEvents?.midpoint()
    }

    override fun onThirdQuartile() {
        mediaEvents?.thirdQuartile()
    }

    override fun onComplete() {
        mediaEvents?.complete()
    }

    override fun onPause() {
        mediaEvents?.pause()
    }

    override fun onResume() {
        mediaEvents?.resume()
    }

    override fun onBufferStart() {
        mediaEvents?.bufferStart()
    }

    /** Playback position in ms; Open Measurement has no event for it. */
    override fun onProgress(position: Long) {}

    override fun onVolumeChange(currentVolume: Float, previousVolume: Float) {
        // Stored first so later start events and isMuted see the new level.
        volume = currentVolume
        mediaEvents?.volumeChange(currentVolume)
    }

    override fun onInteraction(interactionType: InteractionType?) {
        if (interactionType != null) mediaEvents?.adUserInteraction(interactionType)
    }

    override fun onPlayerStateChange(playerState: PlayerState?) {
        if (playerState != null) mediaEvents?.playerStateChange(playerState)
    }

    companion object {
        /**
         * One partner identity shared by every session context built in this class and its
         * subclasses.
         */
        val partner: Partner = Partner.createPartner("Vpon", "5.7.4")
    }
}
