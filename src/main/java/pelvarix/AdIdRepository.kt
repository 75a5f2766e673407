/*
 * Caches the Google advertising ID, the limit-ad-tracking flag, the App Set ID with its scope, and
 * a locally made ctid in a private SharedPreferences file. Stored IDs are refreshed once their
 * last successful check is 24 hours or older. The readers googleAdId and getAppSetId check whether
 * a value is stored and whether its timestamp is stale, and if so start a thread running
 * UpdateAdIdTask or UpdateAppSetIdTask, which query Google Play services and write the value and
 * current time back. The ad ID path waits for its thread and returns the fresh ID, while the App
 * Set path returns null and leaves a later call to read the stored value.
 */
package pelvarix

import android.content.Context
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID

internal class AdIdRepository(context: Context?) : AdIdBase() {
    init {
        // The weak reference keeps the repository from holding the Context alive, and both tasks
        // do nothing once it is cleared. A null context gives null preferences, so every has*
        // check returns false, both should* checks return true and the getters fall back to their
        // defaults.
        contextRef = WeakReference(context)
        preferences = context?.getSharedPreferences("_vpon_advertisingId", Context.MODE_PRIVATE)
    }

    override fun shouldUpdateAdId(): Boolean {
        var shouldUpdate = true
        if (preferences != null) {
            val millis = preferences!!.getLong("_vpon_last_check_time", 0)
            Logger.debug(LOG_TAG, "getAdidThread.lastTimeMark : $millis")
            // The window is 24*60*60*1000 = 86,400,000 ms, and it fits in Int before being widened
            // for the Long comparison. With no stored time millis is 0, so an update is always
            // due. A check stored 86,399,999 ms ago gives false, and one stored 86,400,000 ms ago
            // gives true.
            shouldUpdate = System.currentTimeMillis() - millis >= 24 * 60 * 60 * 1000
        }
        return shouldUpdate
    }

    override fun getAppScope(): String? {
        return appScopeFromPrefs.also { Logger.debug(LOG_TAG, "app scope : $it") }
    }

    override fun shouldUpdateAppSetId(): Boolean {
        var shouldUpdate = true
        if (preferences != null) {
            val millis = preferences!!.getLong("_vpon_app_set_id_last_check_time", 0)
            Logger.debug(LOG_TAG, "getAdidThread.lastTimeMark : $millis")
            // This uses the same one-day rule on a separate timestamp, written only by
            // UpdateAppSetIdTask, so the ad ID and the App Set ID go stale independently.
            shouldUpdate = System.currentTimeMillis() - millis >= 24 * 60 * 60 * 1000
        }
        return shouldUpdate
    }

    override fun hasAdId(): Boolean {
        var hasAdId = false
        // An empty stored string counts as absent, the same as a missing key.
        if (preferences != null && "" != preferences!!.getString(
                "_vpon_advertisingId",
                ""
            )
        ) {
            hasAdId = true
            Logger.debug(LOG_TAG, "Ad Id Available")
        } else {
            Logger.debug(LOG_TAG, "Ad Id not Available")
        }
        return hasAdId
    }

    override fun hasAppSetId(): Boolean {
        var hasAppSetId = false
        if (preferences != null && "" != preferences!!.getString(
                "_vpon_app_set_id",
                ""
            )
        ) {
            hasAppSetId = true
            Logger.debug(LOG_TAG, "App set id Available")
        }
        return hasAppSetId
    }

    override fun hasAppScope(): Boolean {
        var hasAppScope = false
        if (preferences != null && "" != preferences!!.getString(
                "_vpon_app_scope",
                ""
            )
        ) {
            hasAppScope = true
            Logger.debug(LOG_TAG, "App scope Available")
        }
        return hasAppScope
    }

    override fun updateAppScopeAndSetId() {
        Logger.debug(LOG_TAG, "updateAppScopeAndSetId invoked!!")
        // The thread is not joined, so the caller gets no result. The ID reaches the preferences
        // later, only if the Play services task succeeds.
        val updateAppSetIdRunnable = UpdateAppSetIdTask()
        val thread = Thread(updateAppSetIdRunnable)
        thread.start()
    }

    override fun updateGoogleAdId(): String? {
        Logger.debug(LOG_TAG, "updateGoogleAdId invoked!!")
        val updateAdIdRunnable = UpdateAdIdTask()
        // update adId!!
        val thread = Thread(updateAdIdRunnable)
        thread.start()
        var result: String? = null
        try {
            // This blocks the caller until the Play services query ends. If the wait is
            // interrupted, null is returned while the task keeps running and may still store the
            // ID.
            thread.join()
            result = updateAdIdRunnable.adId
        } catch (ignore: InterruptedException) {
        }
        return result
    }

    override fun getAppSetId(): String? {
        var appSetId: String? = null
        // A missing scope always triggers a refresh and returns null. A stale timestamp also
        // returns null rather than the old stored ID, so the stored ID comes back only when the
        // scope exists and its check is under a day old.
        if (hasAppScope()) {
            if (shouldUpdateAppSetId()) {
                updateAppScopeAndSetId()
            } else {
                appSetId = appSetIdFromPrefs.also {
                    Logger.debug(LOG_TAG, "app set id : $it")
                }
            }
        } else {
            updateAppScopeAndSetId()
        }
        return appSetId
    }

    /**
     * The ctid has the form v1_<random UUID>.<current millis> and is made once, then reused from
     * the preferences. With null preferences nothing is saved, so each call returns a new value.
     */
    override fun getOrCreateCtid(): String {
        var ctid: String? = null
        if (preferences != null) {
            ctid = preferences!!.getString("_vpon_ctid", null)
        }
        if (ctid == null) {
            val uuid = UUID.randomUUID()
            val time = System.currentTimeMillis()
            ctid = "v1_$uuid.$time"

            preferences?.edit()?.putString("_vpon_ctid", ctid)?.apply()
        }
        return ctid
    }

    override fun getAdInfo(): VponAdInfo {
        // Reading googleAdId here may block on a refresh thread.
        return VponAdInfo(googleAdId, isLimitAdTracking)
    }

    /**
     * This returns the stored ID while it is fresh, and otherwise waits for a refresh. A failed
     * refresh yields the empty string rather than the older stored ID, and a null result is also
     * turned into the empty string.
     */
    val googleAdId: String
        get() {
            var adId: String?
            adId = if (hasAdId()) {
                if (shouldUpdateAdId()) {
                    updateGoogleAdId()
                } else {
                    adIdFromPrefs
                }
            } else {
                updateGoogleAdId()
            }
            Logger.debug(LOG_TAG, "google ad id : " + (adId ?: ""))
            return adId ?: ""
        }

    val adIdFromPrefs: String?
        get() {
            Logger.debug(LOG_TAG, "getAdIdFromSP invoked!!")
            return if (preferences == null) {
                null
            } else {
                // A missing key defaults to the empty string here, unlike the scope and App Set ID
                // readers, which default to null.
                preferences!!.getString("_vpon_advertisingId", "")
            }
        }

    val appScopeFromPrefs: String?
        get() {
            Logger.debug(LOG_TAG, "getAppScopeFromSP invoked!!")
            var scope: String? = null
            if (preferences != null) {
                scope = preferences!!.getString("_vpon_app_scope", null)
            }
            return scope
        }

    val appSetIdFromPrefs: String?
        get() {
            Logger.debug(LOG_TAG, "getAppSetIdFromSP invoked!!")
            var appSetId: String? = null
            if (preferences != null) {
                appSetId = preferences!!.getString("_vpon_app_set_id", null)
            }
            return appSetId
        }

    val isLimitAdTracking: Boolean
        get() {
            // This defaults to true, with or without preferences, so tracking counts as limited
            // until a successful fetch stores the real flag.
            var isLimitAdTracking = true
            if (preferences != null) {
                isLimitAdTracking = preferences!!.getBoolean("_vpon_limit_ad_tracking", true)
            }
            return isLimitAdTracking
        }


    inner class UpdateAdIdTask : Runnable {
        private val tag = "UpdateAdIdRunnable"

        /**
         * The worker thread writes this field, and updateGoogleAdId reads it after the join. It
         * stays null when the context is gone, on the main thread, or on any caught failure.
         */
        @Volatile
        var adId: String? = null

        override fun run() {
            Logger.debug(tag, "updateAdIdThread invoked!!")
            Logger.debug(tag, "getAdidThread.sp is null ? " + (preferences == null))
            Logger.debug(tag, "getAdidThread:enter update AdInfo process...")
            if (contextRef != null && contextRef!!.get() != null) {
                val isMainThread: Boolean = (Looper.myLooper() == Looper.getMainLooper())
                // getAdvertisingIdInfo is a blocking Play services call, so the task returns
                // without querying when it runs on the main thread.
                if (isMainThread) return

                try {
                    val context = contextRef!!.get()!!
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    adId = adInfo.id
                    Logger.debug(tag, ">>>> getAdidThread.adid : $adId")
                    val limitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled
                    Logger.debug(tag, ">>>> getAdidThread.isLimitTracking ? $limitAdTrackingEnabled")
                    // The ID, the flag and the timestamp are written together, and only on a
                    // non-null ID. On failure the old timestamp remains, so the next read retries.
                    if (preferences != null && adId != null) {
                        preferences!!.edit()
                            .putString("_vpon_advertisingId", adId)
                            .putBoolean("_vpon_limit_ad_tracking", limitAdTrackingEnabled)
                            .putLong("_vpon_last_check_time", System.currentTimeMillis())
                            .apply()
                        Logger.debug(tag, "UpdateAdIdRunnable done")
                    } else {
                        Logger.debug(tag, "UpdateAdIdRunnable fail")
                        Logger.debug(tag, "SP == null :" + (preferences == null) + " adId ==" + (adId == null))
                    }
                } catch (e: IOException) {
                    Logger.error(tag, e.toString())
                } catch (e: GooglePlayServicesNotAvailableException) {
                    Logger.error(tag, e.toString())
                } catch (e: GooglePlayServicesRepairableException) {
                    Logger.error(tag, e.toString())
                } catch (e: IllegalStateException) {
                    Logger.error(tag, e.toString())
                }
            }
        }
    }

    inner class UpdateAppSetIdTask : Runnable {
        private val tag = "UpdateAppScopeAndSetIdRunnable"

        @Volatile
        var appScope: String? = null

        @Volatile
        var appSetId: String? = null

        override fun run() {
            Logger.debug(tag, "UpdateAppScopeAndSetIdRunnable invoked!!")
            Logger.debug(tag, "getAppSetIdThread.sp is null ? " + (preferences == null))
            Logger.debug(tag, "getAppSetIdThread:enter update id process...")
            val isMainThread: Boolean = (Looper.myLooper() == Looper.getMainLooper())
            // This is the same main-thread guard as in UpdateAdIdTask.
            if (isMainThread) return

            try {
                val context = contextRef?.get()
                context?.let {
                    val client = AppSet.getClient(it)
                    val task = client.appSetIdInfo
                    // getAppSetIdInfo returns a Task, so run() ends before the ID arrives. The
                    // fields and preferences are filled later in this listener, and no failure
                    // listener is attached, so a failed task changes nothing.
                    task.addOnSuccessListener { appSetIdInfo ->
                        appScope = "${appSetIdInfo.scope}"
                        appSetId = appSetIdInfo.id
                        if (preferences != null && appScope != null && appSetId != null) {
                            preferences!!.edit()
                                .putString("_vpon_app_scope", appScope)
                                .putString("_vpon_app_set_id", appSetId)
                                .putLong("_vpon_app_set_id_last_check_time", System.currentTimeMillis())
                                .apply()
                            Logger.debug(tag, "UpdateAppScopeAndSetIdRunnable done")
                        } else {
                            Logger.debug(tag, "UpdateAppScopeAndSetIdRunnable fail")
                            Logger.debug(tag, "SP == null :" + (preferences == null) + " appSetId ==" + (appSetId == null))
                        }
                    }
                }
            } catch (_: Exception) {
            }
        }

    }

    companion object {
        const val LOG_TAG = "AdIdRepository"
    }
}
