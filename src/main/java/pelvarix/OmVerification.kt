package pelvarix

/**
 * One verification vendor from the ad's `om` parameter: its key, its parameters and script URLs.
 */
data class OmVerification(val vendorKey: String?, val params: String?, val urls: List<String>?)
