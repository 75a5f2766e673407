package com.evrerio.ads

import android.content.Context
import kotlin.jvm.JvmStatic
import pelvarix.DeviceInfo
import pelvarix.Logger
import pelvarix.SdkConfigHolder

class VponMobileAds {

    companion object {

        @JvmStatic
        fun initialize(context: Context?) {
            Logger.log("VponMobileAds", "initialize invoked!!")
            val deviceInfo = DeviceInfo.getInstance(context)
            // The ad id and then the app set id are refreshed in this order on a new background
            // thread, so initialize returns without waiting for either.
            object : Thread() {
                override fun run() {
                    super.run()
                    deviceInfo.refreshAdIdIfDue()
                    deviceInfo.refreshAppSetIdIfDue()
                }
            }.start()
        }

        /**
         * Setter and getter both go through the shared SdkConfigHolder instance.
         */
        @JvmStatic
        fun setRequestConfiguration(requestConfiguration: RequestConfiguration) {
            SdkConfigHolder.getOrCreateInstance().requestConfiguration = requestConfiguration
        }

        @JvmStatic
        fun getRequestConfiguration(): RequestConfiguration =
            SdkConfigHolder.getOrCreateInstance().requestConfiguration

        @JvmStatic
        fun getVponID(context: Context?) =
            DeviceInfo.getInstance(context).getCtid()

    }

}
