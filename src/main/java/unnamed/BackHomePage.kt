package unnamed

/**
 * Value holder with one string, in the field spelled bachHome.
 */
data class BackHomePage(val bachHome: String)
