/*
 * Base class for ad controllers that handles the shared ad lifecycle: loading resets state,
 * listeners are notified, viewability is tracked and URLs are opened. A ControllerExposureListener
 * registered on the ad view's ViewTreeObserver copies the current visible ratio and rectangles
 * into controller fields. A Timer-driven ViewabilityCheckTask samples those fields and records an
 * impression once enough samples are above 50, either at once or after waitLock is notified.
 * Events fan out to AdEventListeners through dispatchEvent. The companion map hands a registered
 * controller to another component by key.
 */
package pelvarix

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.view.View
import com.evrerio.ads.VponAdListener
import com.evrerio.ads.VponAdRequest
import com.evrerio.consent.VponUCB
import com.evrerio.pojo.VponObstructView
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Subclasses decide through shouldReleaseSession whether destroy also resets the measurement
 * session.
 */
abstract class AbsVponAdController<T> (context: Context, adKey: String?) : VponAdController<T> {

    /**
     * Held weakly, so the controller does not keep the context alive, and getContext returns null
     * once the context is collected.
     */
    val contextRef: WeakReference<Context> = WeakReference(context)

    val deviceInfo: DeviceInfo = DeviceInfo.getInstance(contextRef.get())
    val capabilityProbe: CapabilityProbe = CapabilityProbe.getInstance(contextRef.get())
    val locationProvider: LocationProvider = LocationProvider.getInstance(contextRef.get())
    val ucb: VponUCB? = VponUCB.instance(contextRef.get())

    /**
     * The exposure callback writes these three fields and the timer thread reads visibleRatio, so
     * they carry the last measured exposure between threads.
     */
    var visibleRect: Rect = Rect()
    var adRect: Rect = Rect()
    var visibleRatio = 0.0
    /**
     * Used as both the first delay and the period of the viewability timer.
     */
    var checkInterval: Long = 76   // ms
    /**
     * Number of visible samples needed in aggressive mode; with 13 samples at 76 ms, the
     * impression takes at least 988 ms of visible ticks.
     */
    var maxSamples: Int = 13

    /**
     * waitLock holds a deferred impression, viewLock guards writes to adData and impression
     * recording, and listenerLock serializes adListener changes with its notifications.
     */
    val waitLock = Object()
    val viewLock = Object()
    val listenerLock = Object()

    var activity: Activity? = null
        private set

    var adKey: String? = null

    override var adView: View? = null

    /**
     * A non-null timer means a check is already running; destroy cancels it and sets it back to
     * null.
     */
    var checkTimer: Timer? = null
    // Copied on write: the timer thread dispatches while the main thread adds or removes.
    private val eventListeners: MutableList<AdEventListener> = CopyOnWriteArrayList()

    var exposureListener: AbsExposureListener? = null

    var adReady = false
    var trackImmediately = false

    /**
     * Stops the same exposure listener from being added to the ViewTreeObserver twice.
     */
    private var exposureRegistered = false

    var adSession: BaseMeasurementSession? = null

    var obstructViews: MutableList<VponObstructView>? = null
        private set

    override var adListener: VponAdListener? = null
        set(value) {
            // The same lock as notifyAdLoaded and notifyAdFailedToLoad, so a listener swap cannot
            // happen partway through a notification.
            synchronized(listenerLock) {
                field = value
            }
        }

    open inner class ControllerExposureListener: AbsExposureListener {
        constructor(view: View?,
                    list: List<VponObstructView>?,
                    s: String?): super(view, list, s) {
        }

        override fun onVisibilityChanged(ratio: Double,
                                         visibleRect: Rect,
                                         obstructionRect: Rect?,
                                         adRect: Rect) {
            // These copies are the only values the viewability timer sees, so the view must report
            // exposure for sampling to progress.
            visibleRatio = ratio
            this@AbsVponAdController.visibleRect = visibleRect
            this@AbsVponAdController.adRect = adRect
            (this@AbsVponAdController.adView as? AdController.AdCallback)?.fireExposureChangeEvent(ratio, visibleRect, obstructionRect, adRect)
            (this@AbsVponAdController.adView as? AdController.ExposureChangedListener)?.onExposureChanged(ratio, visibleRect, obstructionRect, adRect)
        }

        /**
         * Hands over to the onFirstExposure hook, which does nothing unless a subclass overrides
         * it.
         */
        override fun onExposed() {
            Logger.d("AbsExposureListener", "onExposed invoked!!")
            onFirstExposure()
        }
    }

    init {
        Logger.v("SDK-VERSION", "v5.7.4")
        Logger.v("BUILD-DATE", "20250513")

        // The key is logged only when one was given; a null key is stored as is.
        adKey?.let {
            Logger.v("LICENSE-KEY", adKey)
        }

        this.adKey = adKey
    }

    /**
     * Under listenerLock, the numeric error code goes to adListener first, and then
     * AD_FAILED_TO_LOAD goes to the event listeners.
     */
    fun notifyAdFailedToLoad(vponErrorCode: VponAdRequest.VponErrorCode) {
        synchronized(listenerLock) {
            Logger.d("VPON-AD-LIFECYCLE", "onAdFailedToLoad(${vponErrorCode.errorDescription}) invoked!!")

            adListener?.onAdFailedToLoad(vponErrorCode.errorCode)

            dispatchEvent(AdEvent.AD_FAILED_TO_LOAD)
        }
    }

    override fun attachActivity(activity: Activity?) {
        this.activity = activity
    }

    /**
     * State from a previous load is reset before the new request's friendly obstructions replace
     * the old list.
     */
    override fun loadAd(vponRequestParams: VponRequestParams, callback: VponAdController.AdLoadCallback<T>) {
        resetVariables()
        obstructViews = vponRequestParams.friendlyObstructions
    }

    /**
     * A null key is not stored; registering a second controller under the same key replaces the
     * first.
     */
    open fun registerController(adKey: String?, controller: VponAdController<*>) {
        if (adKey != null) {
            controllers[adKey] = controller
        }
    }

    open fun addEventListener(listener: AdEventListener?) {
        if (listener != null) {
            eventListeners.add(listener)
        }
    }

    open fun removeEventListener(listener: AdEventListener?) {
        if (listener != null) {
            eventListeners.remove(listener)
        }
    }

    /**
     * The copy-on-write list is iterated over a snapshot, so a listener added during dispatch gets
     * its first event on the next dispatch.
     */
    open fun dispatchEvent(event: AdEvent) {
        eventListeners.forEach {
            it.onAdEvent(event)
        }
    }

    open fun startViewabilityCheck(aggressive: Boolean) {
        Logger.d("AbsVponAdController", "doViewabilityCheck invoked")

        if (checkTimer != null){
            Logger.d("AbsVponAdController", "doViewabilityCheck.checkViewableTimer is not null, skip")
            return
        }

        checkTimer = Timer()
        checkTimer?.schedule(ViewabilityCheckTask(aggressive, this), checkInterval, checkInterval)
    }

    open fun onFirstExposure() {

    }

    /**
     * Does nothing without an ad view or exposure listener. Enabling adds the scroll and layout
     * listeners once. Disabling stops measurement and removes both. Exceptions from the observer
     * are swallowed.
     */
    open fun updateExposureObservers(enable: Boolean) {
        val currentAdView = adView
        if (currentAdView == null || exposureListener == null) {
            return
        }
        try {
            val observer = currentAdView.viewTreeObserver
            if (enable) {
                if (!exposureRegistered) {
                    exposureRegistered = true
                    observer.addOnScrollChangedListener(exposureListener)
                    observer.addOnGlobalLayoutListener(exposureListener)
                }
            } else {
                exposureRegistered = false

                val listener = exposureListener
                listener?.stopMeasuring()

                observer.removeOnScrollChangedListener(exposureListener)
                observer.removeOnGlobalLayoutListener(exposureListener)
            }
        } catch (ignored: Exception) {}
    }

    override fun isLoaded(): Boolean {
        Logger.d("AbsVponAdController", "isAdReady ? $adReady")
        return adReady
    }

    override fun getContext(): Context? {
        return contextRef.get()
    }

    /**
     * adReady turns false first, so isLoaded already reports false while resources are released;
     * AD_DESTROYED still reaches listeners that are registered.
     */
    override fun destroy() {
        adReady = false
        // The viewability timer stops with the controller, and a later check may start anew.
        checkTimer?.cancel()
        checkTimer = null

        releaseResources()
        dispatchEvent(AdEvent.AD_DESTROYED)
    }

    /**
     * The old session is unsubscribed from events before it is dropped, so it cannot receive
     * events from the next load.
     */
    open fun resetVariables() {
        Logger.d("AbsVponAdController", "resetVariables invoked!!")

        removeEventListener(adSession)

        adSession = null

        updateExposureObservers(false)
    }

    override fun recordImpression() {
        dispatchEvent(AdEvent.AD_IMPRESSION)
    }

    fun notifyAdLoaded() {
        synchronized(listenerLock) {
            Logger.d("VPON-AD-LIFECYCLE", "onAdLoaded invoked")

            adListener?.onAdLoaded()
        }
    }

    open fun releaseResources() {
        obstructViews?.clear()

        // The obstruction list is always cleared, but the session is reset only when the subclass
        // asks for it.
        if (shouldReleaseSession()) {
            adSession?.reset()
        }
    }

    abstract fun shouldReleaseSession(): Boolean

    /**
     * The URL is refused when the ad view or its View parent has alpha below 0.5; for example, a
     * parent alpha of 0.4 returns without opening anything.
     */
    override fun openUrl(url: String?) {
        if (this.adView != null){
            if (this.adView!!.alpha < 0.5) {
                Logger.d("AbsVponAdController", "ad view adView.getAlpha() < 0.5, don't open url")
                return
            }
            if (this.adView!!.parent is View) {
                if ((this.adView!!.parent as View).alpha < 0.5) {
                    Logger.d("AbsVponAdController", "ad view adView.parent.getAlpha() < 0.5, don't open url")
                    return
                }
            }
        }

        val i = Intent()
        i.action = Intent.ACTION_VIEW

        // Required because the stored context may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        i.data = Uri.parse( url )

        val currentContext = contextRef.get()
        if (currentContext != null) {
            try {
                currentContext.startActivity(i)
                // Runs only when startActivity returned without throwing.
                onUrlOpened()
            } catch (e: ActivityNotFoundException) {
                Logger.d("AbsVponAdController", "startActivityFail, no app for the url")
            }
        } else {
            Logger.d("AbsVponAdController", "startActivityFail, context null")
        }
    }

    /**
     * Samples are collected only on ticks where visibleRatio is above 50. In non-aggressive mode,
     * one such tick meets the requirement; in aggressive mode, maxSamples ticks are needed.
     */
    private inner class ViewabilityCheckTask(private val aggressive: Boolean, private val controller: AbsVponAdController<*>) : TimerTask() {
        private val requiredSamples: Int = if (aggressive) controller.maxSamples else 1
        private val sampleValues: MutableList<Int> = ArrayList<Int>()
        private var visibleSamples = 0

        override fun run() {
            Logger.d("AbsVponAdController", "doViewabilityCheck.run(${String.format(Locale.TAIWAN, "%.2f", controller.visibleRatio)}%:$visibleSamples) invoked")

            // only samples taken while more than half of the ad is visible count
            if (controller.visibleRatio > 50) {
                if (visibleSamples < requiredSamples) {
                    // Only the first requiredSamples values are kept, so the maximum and last
                    // values come from that window.
                    sampleValues.add(controller.visibleRatio.toInt())
                }
                visibleSamples++
            }

            // For banner data, the largest and most recent kept samples become the maximum and
            // current exposure; for example, samples 60, 80 and 70 give 80 and 70.
            if (visibleSamples == requiredSamples) {
                if (controller.adData is BannerAdConfig) {
                    synchronized(controller.viewLock) {
                        (controller.adData as BannerAdConfig).maxExposurePercent = Collections.max(sampleValues)
                        (controller.adData as BannerAdConfig).currentExposurePercent = sampleValues[sampleValues.size - 1]
                    }
                }

                if (controller.trackImmediately) {
                    synchronized(controller.viewLock) {
                        controller.recordImpression()
                    }
                } else {
                    // Without trackImmediately, the timer thread blocks on waitLock until another
                    // thread notifies it; the impression is then recorded, and an interrupt skips
                    // it.
                    synchronized(controller.waitLock) {
                        try {
                            controller.waitLock.wait()

                            synchronized(controller.viewLock) {
                                controller.recordImpression()
                            }
                        } catch (_: InterruptedException) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs only the HTTP status code, at verbose or info level; a failure is logged only when its
     * message is non-null.
     */
    class ResponseLogCallback(private val tag: String, private val verbose: Boolean) : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            if (verbose) {
                Logger.v(tag, "response.code : " + response.code())
            } else {
                Logger.i(tag, "response.code : " + response.code())
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            t.message?.let { Logger.e(tag, it, t) }
        }
    }

    companion object {
        private val controllers = ConcurrentHashMap<String, VponAdController<*>>()

        /**
         * A null key finds nothing.
         */
        fun take(adKey: String?): VponAdController<*>? {
            // The entry is removed and returned in one step, so each registration is handed out at
            // most once. A null key finds nothing.
            return adKey?.let { controllers.remove(it) }
        }
    }
}
