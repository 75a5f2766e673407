/*
 * Holds an optional bid together with a position string and a link string.
 */
package pelvarix

data class AdChoicesInfo(
    val bid: String?,
    val position: String,
    val link: String
)
