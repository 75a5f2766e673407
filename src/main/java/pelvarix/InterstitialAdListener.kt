package pelvarix

import com.evrerio.ads.VponAdListener
import com.evrerio.ads.VponInterstitialAd
import com.evrerio.ads.VponInterstitialAdLoadCallback

/**
 * Passes an interstitial controller's events on to the app: load results to its load callback,
 * the rest to the ad's full-screen callback.
 */
internal class InterstitialAdListener(
    private val loadCallback: VponInterstitialAdLoadCallback,
    private val interstitialAd: VponInterstitialAd,
    private val controller: VponInterstitialController
) : VponAdListener() {
    override fun onAdLoaded() = loadCallback.onAdLoaded(interstitialAd)

    override fun onAdFailedToLoad(errorCode: Int) = loadCallback.onAdFailedToLoad(errorCode)

    override fun onAdOpened() {
        controller.getFullScreenCallback()?.onAdShowedFullScreenContent()
    }

    override fun onAdClosed() {
        controller.getFullScreenCallback()?.onAdDismissedFullScreenContent()
    }

    override fun onAdClicked() {
        controller.getFullScreenCallback()?.onAdClicked()
    }

    override fun onAdImpression() {
        controller.getFullScreenCallback()?.onAdImpression()
    }
}
