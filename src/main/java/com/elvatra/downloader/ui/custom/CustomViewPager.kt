package com.elvatra.downloader.ui.custom

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The main screen's pager (browser, downloads in progress, finished videos).
 */
class CustomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    // Number of pages kept alive on each side of the current one.
    fun setPagingoffset(limit: Int) {
        offscreenPageLimit = limit
    }
}
