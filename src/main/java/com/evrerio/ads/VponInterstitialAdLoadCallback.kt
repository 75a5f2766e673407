/*
 * Receives the outcome of VponInterstitialAd.load: the loaded ad, or an error code.
 */
package com.evrerio.ads

abstract class VponInterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: VponInterstitialAd) {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}
