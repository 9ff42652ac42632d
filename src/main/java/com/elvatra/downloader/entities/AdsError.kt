/*
 * Immutable holder for a single string field named s.
 */
package com.elvatra.downloader.entities

data class AdsError(
    val s: String,
)
