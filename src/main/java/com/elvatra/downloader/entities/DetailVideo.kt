/*
 * Holds one stored video's metadata; Serializable lets it be serialized whole, and Comparable
 * orders lists by date.
 */
package com.elvatra.downloader.entities

import java.io.Serializable

data class DetailVideo(
    val date: Long,
    val size: Long,
    var path: String,
    val bitrate: Int,
    val frames: String,
    var nameVideo: String,
    val duration: String,
    val type: String,
    val thumb: String,
    val resolution: String,
    var isDelete: Boolean,
) : Serializable, Comparable<DetailVideo> {
    // Newest first: a larger date sorts earlier.
    override fun compareTo(other: DetailVideo): Int {
        // Example: this.date 200 against other.date 100 gives -1, so 200 sorts first; equal dates
        // give 0.
        return if (other.date < date) -1 else {
            if (other.date == date) 0 else 1
        }
    }
}
