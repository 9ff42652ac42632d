/*
 * Event wrapping one string field named s, compared by value.
 */
package unnamed

data class EvenLoadAds(val s: String)
