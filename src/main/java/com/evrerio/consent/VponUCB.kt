/*
 * Keeps a consent status as an integer in a private shared-preferences file, holding the context
 * only weakly. The companion creates one instance on first use and then returns it, so contexts
 * passed on later calls are ignored. Reads give -1 when the context is gone, the preferences are
 * null, or the stored value is not an int.
 */
package com.evrerio.consent

import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.WeakReference

class VponUCB(context: Context?) {

    private val contextRef = WeakReference(context)

    val consentStatus: Int
        get() {
            val context = contextRef.get()
            context ?: return -1
            val preferences: SharedPreferences? =
                context.getSharedPreferences("vpon_ucb", Context.MODE_PRIVATE)
            preferences ?: return -1
            return try {
                preferences.getInt("vpon_ucb_key_consent", -1)
            } catch (e: ClassCastException) {
                -1
            }
        }

    fun setConsentStatus(consentStatus: VponConsentStatus) {
        val context = contextRef.get()
        // If the context has been collected, the new status is dropped without any write.
        context ?: return
        val preferences: SharedPreferences? =
            context.getSharedPreferences("vpon_ucb", Context.MODE_PRIVATE)
        preferences ?: return
        preferences.edit().putInt("vpon_ucb_key_consent", consentStatus.value).apply()
    }


    companion object {
        @Volatile
        private lateinit var singletonInstance: VponUCB

        @JvmStatic
        fun instance(context: Context?): VponUCB {
            if (!Companion::singletonInstance.isInitialized) {
                singletonInstance = VponUCB(context)
            }
            return singletonInstance
        }
    }

}
