/*
 * Pairs an ad identifier with whether limited tracking is on.
 */
package pelvarix

data class VponAdInfo (val adId : String, val isLimitTracking : Boolean)
