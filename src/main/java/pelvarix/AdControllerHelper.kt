package pelvarix

class AdControllerHelper {
    companion object {
        /**
         * Looks up a controller by name in the registry shared through AbsAdController.
         */
        fun getAdController(name: String?): AdView2<*>? {
            return AbsAdController.registry.find(name)
        }

        /**
         * Each helper here casts to AdControllerImpl, so any other AdView2 type throws
         * ClassCastException.
         */
        fun playAd(vponAdController: AdView2<*>) {
            (vponAdController as AdControllerImpl).play()
        }

        /**
         * A null controller is a no-op.
         */
        fun releaseAd(adController: AdView2<*>?) {
            (adController as AdControllerImpl?)?.release()
        }

        fun getVideoDuration(vponAdController: AdView2<*>): Double {
            return (vponAdController as AdControllerImpl).getDuration()
        }

        fun skipAd(vponAdController: AdView2<*>) {
            (vponAdController as AdControllerImpl).skip()
        }
    }
}
