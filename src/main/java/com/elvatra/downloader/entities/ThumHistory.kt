/*
 * Pairs an Android Bitmap thumb with a name in one immutable record.
 */
package com.elvatra.downloader.entities

import android.graphics.Bitmap

data class ThumHistory(val thumb: Bitmap, val name: String)
