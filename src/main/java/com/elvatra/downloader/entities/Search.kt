/*
 * Immutable title and url pair, with equality by value from the data class.
 */
package com.elvatra.downloader.entities

data class Search(val title: String, val url: String)
