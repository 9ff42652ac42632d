/*
 * Immutable snapshot of a tab id, link, float position and title.
 */
package com.elvatra.downloader.entities

data class StatusWebView(val idTab: String, val link: String, val position: Float, val title: String)
