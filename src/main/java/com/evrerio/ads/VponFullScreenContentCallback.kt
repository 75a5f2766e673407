package com.evrerio.ads

/**
 * Receives a full-screen ad's events from show to dismissal.
 */
abstract class VponFullScreenContentCallback {
    /** errorCode 0: no ad was loaded; 1: the ad was already shown. */
    open fun onAdFailedToShowFullScreenContent(errorCode: Int) {}

    open fun onAdShowedFullScreenContent() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdClicked() {}

    open fun onAdImpression() {}
}
