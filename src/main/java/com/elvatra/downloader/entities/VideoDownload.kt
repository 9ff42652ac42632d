/*
 * Queue entry for a video download; only stateVideo can change after creation.
 */
package com.elvatra.downloader.entities

data class VideoDownload(val vidId: Long, val link: String, var stateVideo: StateVideo, val nameVideo: String, val webLink: String)
