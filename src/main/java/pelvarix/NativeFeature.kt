package pelvarix

/**
 * The features a creative may ask about through the bridge's supports().
 */
enum class NativeFeature(val value: String) {
    SMS("sms"),
    TEL("tel"),
    CALENDAR("calendar"),
    STORE_PICTURE("storePicture"),
    INLINE_VIDEO("inlineVideo"),
    LOCATION("location"),
    VPAID("vpaid");

    companion object {
        /** Null for a feature this SDK doesn't know. */
        fun fromValue(value: String?): NativeFeature? = entries.firstOrNull { it.value == value }
    }
}
