package pelvarix

/**
 * The calls a creative's script makes on the MRAID bridge, under the name in SupportResult.value.
 */
interface VponNativeBridge {
    fun close()

    fun getCurrentPosition(): String

    fun getMaxSize(): String?

    fun getDefaultPosition(): String?

    fun getScreenSize(): String

    fun getCurrentAppOrientation(): String

    fun getLocation(): String

    fun getPlacementType(): String?

    fun getLastViewablePercentage(): Double

    fun getBid(): String?

    fun getReqId(): String?

    fun getMraidEnvFromNative(): String

    fun supports(feature: String?): String

    fun setInitialProperties(contentBody: String?)

    fun enableBackButton(enabled: Boolean)

    fun click()

    fun click(contentBody: String?)

    fun open(url: String?)

    fun expand(contentBody: String?)

    fun resize()

    fun unload()

    fun playVideo(url: String?)

    fun createCalendarEvent(parameters: String?)

    fun storePicture(url: String?)

    fun omEventOccur(eventMessage: String?)

    /**
     * The bridge's name in the page, and the answers supports() gives.
     */
    object SupportResult {
        const val value = "VponNative"

        fun supported() = "true"

        fun unsupported() = "false"
    }
}
