package pelvarix

import android.view.View
import com.evrerio.ads.VponAdListener

/**
 * What every ad controller has: its view, its listener, impression, URL opening and teardown.
 */
interface AdLifecycle {
    var adView: View?

    var adListener: VponAdListener?

    fun recordImpression()

    /**
     * Called after a URL of the ad was handed to another app.
     */
    fun onUrlOpened()

    fun destroy()
}
