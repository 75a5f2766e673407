package com.evrerio.ads

/**
 * App-wide settings sent with every ad request, set through VponMobileAds.
 */
class RequestConfiguration private constructor(val tagForChildDirectedTreatment: Int) {

    class Builder {
        private var tagForChildDirectedTreatment = -1

        /** 1 when the app's ads are directed at children, 0 when not, -1 when unspecified. */
        fun setTagForChildDirectedTreatment(tag: Int) = apply { tagForChildDirectedTreatment = tag }

        fun build() = RequestConfiguration(tagForChildDirectedTreatment)
    }
}
