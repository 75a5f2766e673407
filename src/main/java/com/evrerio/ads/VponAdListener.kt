package com.evrerio.ads

/**
 * Receives an ad's life-cycle events; override the ones of interest.
 */
abstract class VponAdListener {
    open fun onAdLoaded() {}

    /** errorCode is one of VponAdRequest.VponErrorCode's codes. */
    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdOpened() {}

    open fun onAdClosed() {}

    open fun onAdClicked() {}

    open fun onAdImpression() {}
}
