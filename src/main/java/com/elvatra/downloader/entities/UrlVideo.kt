/*
 * Holds one video URL as an immutable value with data-class equality.
 */
package com.elvatra.downloader.entities

data class UrlVideo(val url: String)
