/*
 * Holds the whitelist, AdChoices entries and optional viewability detection settings.
 */
package pelvarix

data class PostConfig(
    val whiteList: List<WhiteListEntry>,
    val adChoicesInfoList: List<AdChoicesInfo>,
    val viewabilityDetection: ViewabilityDetection? = null
)
