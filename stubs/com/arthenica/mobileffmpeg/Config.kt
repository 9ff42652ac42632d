// Stand-in for mobile-ffmpeg's Config (not served by any registry here): holds the statistics
// callback that unnamed.FfmpegExecutor feeds while Debian's ffmpeg runs.
package com.arthenica.mobileffmpeg

import unnamed.ConfigCallback

object Config {
    @Volatile internal var statisticsCallback: ConfigCallback? = null

    fun enableStatisticsCallback(callback: ConfigCallback) {
        statisticsCallback = callback
    }
}
