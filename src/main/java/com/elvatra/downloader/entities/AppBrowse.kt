/*
 * Mutable record pairing an integer image with a title and link.
 */
package com.elvatra.downloader.entities

data class AppBrowse(
    var image: Int,
    var title: String,
    var link: String
)
