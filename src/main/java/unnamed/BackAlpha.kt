package unnamed

/**
 * Posted when a page has loaded: whether it can go back.
 */
data class BackAlpha(val enabled: Boolean)
