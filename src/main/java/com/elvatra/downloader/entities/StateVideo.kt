/*
 * Two-state enum; DOWNLOADING has ordinal 0 and PENDING has ordinal 1.
 */
package com.elvatra.downloader.entities

enum class StateVideo {
    DOWNLOADING,
    PENDING
}
