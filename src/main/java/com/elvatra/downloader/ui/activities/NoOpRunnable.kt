/*
 * A Runnable whose run does nothing, for callers needing one.
 */
package com.elvatra.downloader.ui.activities

internal object NoOpRunnable : Runnable {
    override fun run() {}
}
