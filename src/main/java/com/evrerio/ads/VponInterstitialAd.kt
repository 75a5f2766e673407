package com.evrerio.ads

import android.content.Context
import pelvarix.AdUtils
import pelvarix.VponInterstitialController

/**
 * A loaded full-screen ad; it can be shown once.
 */
class VponInterstitialAd internal constructor(private val controller: VponInterstitialController) {

    fun setFullScreenContentCallback(callback: VponFullScreenContentCallback?) =
        controller.setFullScreenCallback(callback)

    fun show() = controller.showInterstitialAd()

    companion object {
        /**
         * Throws IllegalStateException when VponAdActivity isn't declared as it must be.
         */
        @JvmStatic
        fun load(context: Context, licenseKey: String, adRequest: VponAdRequest, callback: VponInterstitialAdLoadCallback) {
            AdUtils.checkActivityRegistered(context, VponAdActivity::class.java)
            VponInterstitialController.load(context, licenseKey, adRequest, callback)
        }
    }
}
