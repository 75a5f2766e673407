package com.evrerio.ads

import android.view.View
import pelvarix.VponRequestParams

/**
 * The targeting an app sends with an ad request, made with its Builder.
 */
class VponAdRequest private constructor(val requestParams: VponRequestParams) {

    class Builder {
        private val params = VponRequestParams()

        fun addKeyword(keyword: String) = apply { params.addKeyword(keyword) }

        /**
         * A view of the app drawn over the ad on purpose; it doesn't count as covering the ad.
         */
        fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, description: String?) =
            apply { params.addFriendlyObstruction(view, purpose, description) }

        fun build() = VponAdRequest(params)
    }

    enum class Gender {
        UNSPECIFIED
    }

    enum class FriendlyObstructionPurpose {
        VIDEO_CONTROLS,
        CLOSE_AD,
        NOT_VISIBLE,
        OTHER
    }

    enum class VponErrorCode(val errorCode: Int, val errorDescription: String) {
        INTERNAL_ERROR(0, "Internal error"),
        NETWORK_ERROR(2, "Network error"),
        NO_FILL(3, "No ad to show")
    }
}
