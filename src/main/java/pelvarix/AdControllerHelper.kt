/*
 * Helpers that find an ad controller by name in AbsAdController.registry and forward play,
 * release, duration and skip calls to it as an AdControllerImpl.
 */
package pelvarix

class AdControllerHelper {
    companion object {
        /**
         * Returns whatever the registry's find yields for the name, which may be null.
         */
        fun getAdController(name: String?): VponAdController<*>? {
            return AbsAdController.registry.find(name)
        }

        /**
         * Each helper here casts to AdControllerImpl, so any other VponAdController type throws
         * ClassCastException.
         */
        fun playAd(vponAdController: VponAdController<*>) {
            (vponAdController as AdControllerImpl).play()
        }

        /**
         * Casting null to the nullable type succeeds, so a null controller is skipped, but a
         * non-null controller of another type still throws.
         */
        fun releaseAd(adController: VponAdController<*>?) {
            (adController as AdControllerImpl?)?.release()
        }

        fun getVideoDuration(vponAdController: VponAdController<*>): Double {
            return (vponAdController as AdControllerImpl).getDuration()
        }

        fun skipAd(vponAdController: VponAdController<*>) {
            (vponAdController as AdControllerImpl).skip()
        }
    }
}
