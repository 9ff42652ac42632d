/*
 * Event pairing a string with a boolean flag, compared by value as a data class.
 */
package unnamed

data class DesktopSite(val desktop: String, val check: Boolean)
