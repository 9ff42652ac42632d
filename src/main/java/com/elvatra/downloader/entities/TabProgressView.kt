/*
 * Immutable record of a file name, link, Long id and checkPro flag.
 */
package com.elvatra.downloader.entities

data class TabProgressView(
    val fileName: String, val link: String, val id: Long, val checkPro: Boolean
)
