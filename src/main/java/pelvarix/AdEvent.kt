package pelvarix

/**
 * Steps of an ad's life that a controller dispatches to its AdEventListeners.
 */
enum class AdEvent {
    AD_SHOW,
    AD_IMPRESSION,
    AD_FAILED_TO_LOAD,
    AD_DESTROYED
}
