/*
 * Immutable record of a title, icon, link and host, all strings.
 */
package com.elvatra.downloader.entities

data class History(val title: String, val icon: String, val link: String, val host: String)
