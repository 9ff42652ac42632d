/*
 * Event holding a count; the adapter posts the number of download tabs.
 */
package unnamed

data class BadgersProgress(val count: Int)
