/*
 * Video id with link, size and download strings; only link is reassignable.
 */
package com.elvatra.downloader.entities

data class InfoVideo(
    val videoId: Long,
    var link: String,
    val size: String,
    val webDownload: String
)
