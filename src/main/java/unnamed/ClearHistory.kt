/*
 * Event type wrapping one string, compared and copied as a data class.
 */
package unnamed

data class ClearHistory(val clearHistory: String)
