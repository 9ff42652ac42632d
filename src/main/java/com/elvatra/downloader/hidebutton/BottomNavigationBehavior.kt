package com.elvatra.downloader.hidebutton

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Hides the bottom navigation bar while content scrolls down and shows it again when content
 * scrolls up.
 */
class BottomNavigationBehavior : CoordinatorLayout.Behavior<BottomNavigationView> {

    constructor() : super()
    /**
     * Needed so the behavior can be attached from XML through layout_behavior.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Only FrameLayout siblings are treated as dependencies.
     */
    override fun layoutDependsOn(
        parent: CoordinatorLayout,
        child: BottomNavigationView,
        dependency: View
    ): Boolean = dependency is FrameLayout


    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: BottomNavigationView,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray
    ) {
        // A zero dy changes nothing, and consumed is left untouched, so the scrolling view still
        // gets the whole delta.
        if (dy < 0) {
            showNavigation(child)
        } else if (dy > 0) {
            hideNavigation(child)
        }
    }

    private fun showNavigation(view: BottomNavigationView) {
        view.animate().translationY(0f)
    }

    private fun hideNavigation(view: BottomNavigationView) {
        // Moving down by its own height puts the bar fully below its laid-out position.
        view.animate().translationY(view.height.toFloat())
    }

    /**
     * This is an exact match, so a scroll reporting both axes at once is not tracked.
     */
    override fun onStartNestedScroll(
        coordinatorLayout: CoordinatorLayout, child: BottomNavigationView,
        directTargetChild: View, target: View,
        nestedScrollAxes: Int
    ): Boolean = nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL // we want to scroll vertically

}
