package pelvarix

/**
 * Events the ad web view passes on to the creative's script.
 */
interface AdEvents {
    interface WebViewEventListener {
        fun fireImpressionEvent()

        fun fireResumeEvent()

        fun firePauseEvent()

        fun fireShowEvent()
    }
}
