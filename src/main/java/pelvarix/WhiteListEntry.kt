package pelvarix

/**
 * An entry of the server's white list in PostConfig.
 */
class WhiteListEntry
