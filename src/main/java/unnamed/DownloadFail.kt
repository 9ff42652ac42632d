/*
 * Event carrying a notification id that defaults to 0 and can change.
 */
package unnamed

data class DownloadFail(var idNotify: Int = 0)
